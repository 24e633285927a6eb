/*
 * Runs one audio screen: it lists the tracks of a playlist, shows player controls, and drives a
 * bound AudioService by sending it intents whose actions it reads from the service itself. The
 * playlist is either built straight from resource arrays or loaded and expanded by
 * Audio594671_PlaylistManager, whose results come back as local broadcasts. The activity, the
 * service and the manager hand the same Playlist object between them, so the `playlist` field may
 * be swapped for the service's or the manager's instance at any time. The activity creates views
 * and starts the load in onCreate, binds and registers receivers in onStart, and undoes both in
 * onStop. Track-info dialogs and ringtone requests are multi-step flows whose progress is kept in
 * fields so they survive callbacks and restarts.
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
import android.support.v4.view.MenuItemCompat;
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
 * Activity that is its own click listener for the control buttons and its own PlaylistAdapter
 * callback for row taps and per-row context menus; it passes `this` three times to the adapter in
 * refreshList.
 */
public class Audio594671 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	/**
	 * Category used in every Analytics.logEvent call here; eventName() turns it into "audio_event"
	 * by lowercasing and appending "_event".
	 */
	private static final String	EVENT	= "Audio";
	
	/**
	 * Used both as the pending request type and as the storage-permission request code, so
	 * onRequestPermissionsResult can map the code straight back to a sound type.
	 */
	static final int							PERMISSION_SET_RINGTONE			= 1;
	static final int							PERMISSION_SET_NOTIF_SOUND		= 2;
	static final int							PERMISSION_SET_ALARM_SOUND		= 3;
	/**
	 * Activity-result code for the system write-settings screen; it is kept apart from 1–3 so
	 * onActivityResult can tell that return from the permission request codes.
	 */
	static final int							PERMISSION_SET_SYSTEM_SOUND		= 50;
	
	/**
	 * Sound kinds sent as the RINGTONE_TYPE extra to SetRingtoneService; soundLabel throws
	 * IllegalArgumentException for any value not listed here.
	 */
	static final int							SOUND_TYPE_RINGTONE				= 1;
	static final int							SOUND_TYPE_NOTIFICATION			= 2;
	static final int							SOUND_TYPE_ALARM				= 4;
	
	/**
	 * Context menu constants go into the menu item's group id, while the item id carries the track
	 * index; onContextItemSelected switches on the group and reads the row from the id.
	 */
	static final int							CONTEXT_MENU_RINGTONE			= 1;
	static final int							CONTEXT_MENU_NOTIFICATION_SOUND	= 2;
	static final int							CONTEXT_MENU_ALARM_SOUND		= 3;
	static final int							CONTEXT_MENU_SHARE				= 4;
	static final int							CONTEXT_MENU_TRACK_INFO			= 6;
	static final int							CONTEXT_MENU_DOWNLOAD_AND_PLAY	= 11;
	static final int							CONTEXT_MENU_DOWNLOAD			= 12;
	static final int							CONTEXT_MENU_PAUSE_CACHE		= 13;
	static final int							CONTEXT_MENU_PLAY				= 14;
	static final int							CONTEXT_MENU_TRACK				= 15;
	static final int							CONTEXT_MENU_PAUSE				= 16;
	static final int							CONTEXT_MENU_STOP				= 17;
	static final int							CONTEXT_MENU_REWIND				= 18;
	static final int							CONTEXT_MENU_DELETE				= 19;
	
	/**
	 * Ids for the managed-dialog API: DIALOG_GET_TRACK_INFO is the spinner shown while metadata
	 * loads, and DIALOG_TRACK_INFO shows the result once the trackInfo* fields are filled.
	 */
	static final int							DIALOG_TRACK_INFO				= 2;
	static final int							DIALOG_GET_TRACK_INFO			= 3;
	
	private static boolean									firstRun	= true;
	/**
	 * Static, so every instance of this screen shares one policy object; shouldShowAds asks it.
	 */
	private static MivorioActivity.AdPolicy					adPolicy	= new MivorioActivity.AdPolicy();
	
	private int										accentColor;
	private String									trackTitleText;
	/**
	 * Cancelled and cleared in onStop; its onPostExecute only touches the list when the task was
	 * not cancelled.
	 */
	private PlaylistCacheTask						cacheSyncTask;
	protected RecyclerView							trackList;
	protected LinearLayoutManager					trackLayoutManager;
	private MenuItem								refreshMenuItem;
	private boolean									startProgressPending;
	private boolean									needRefreshAction;
	private Playlist								playlist;
	private CacheHolder								interstitial;
	/**
	 * Passed to TrackNames.getName only when a share text would otherwise be empty.
	 */
	int												currentIndex	= -1;
	
	private AudioService							playerService;
	private AudioCacheService						cacheService;
	/**
	 * Set by cacheConnection; cacheService stays usable in the menu handlers only while that
	 * connection is live, and every cache action here has an intent-based fallback for when it is
	 * null.
	 */
	private boolean									cacheBound;
	/**
	 * serviceBound goes true only in onServiceConnected; bindRequested stops onStart from calling
	 * bindService again while a bind is still pending. onStop resets both after unbinding so the
	 * next onStart binds again.
	 */
	private boolean									serviceBound	= false;
	private boolean									bindRequested	= false;
	private SetRingtoneReceiver						ringtoneReceiver;
	private AudioServiceReceiver					audioReceiver;
	private PlaylistManagerReceiver					playlistReceiver;
	
	/**
	 * True when the track arrays need the PlaylistManager to expand them; decides whether
	 * onRestart reloads and whether onStop saves a snapshot, and is saved across restarts.
	 */
	private boolean									playlistExpandable;
	private boolean									pendingAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean									retainingInstance;
	
	// track info dialog
	private View									trackInfoView;
	/**
	 * Every trackInfo* value is written in onSaveInstanceState and read back in onCreate, so an
	 * open track info dialog shows the same data after a rotation.
	 */
	int												trackInfoScrollY;
	String											trackInfoTitle;
	String											trackInfoAlbum;
	String											trackInfoArtist;
	String											trackInfoYear;
	String											trackInfoShoutcast;
	String											trackInfoDescription;
	/**
	 * Non-null while metadata for this item is being fetched; it is saved as a Parcelable so the
	 * fetch can be restarted after recreation.
	 */
	AudioItem										pendingItem;
	/**
	 * The running metadata task; cancelled when the spinner dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask									currentTask;
	/**
	 * isNewStatus compares a stream uri against this value; when they match, cached stream info is
	 * shown instead of starting a new StreamInfoTask. Saved under the "LastBad7Html" key.
	 */
	volatile String									lastStatusHtml;
	boolean											showingTrackInfo;
	
	private LocalBroadcastManager					broadcastManager;
	
	private int									displayRotation					= -1;
	/**
	 * Both fields are set together when a sound request starts and reset together to -1, which
	 * means no request is pending; the permission and settings callbacks read them to finish the
	 * request.
	 */
	private int									pendingPermissionRequest		= -1;
	private int									pendingPosition				= -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType							playerMode						= PlayerType.STREAM;
	/**
	 * Track index from the AutoPlayTrack extra. Whichever of onServiceConnected or refreshList
	 * first sees both a playlist and a service plays it and resets it to -1, so it plays once.
	 */
	private int									autoPlayTrack					= -1;
	
	/** the Toast message displayed by showToast */
	private Toast								toast							= null;
	
	/**
	 * ARGB white with alpha 0xDF; applyTintColor replaces both values from the theme or from
	 * applyColors.
	 */
	private int									tintColor						= 0xDF_FF_FF_FF;
	private int									secondaryTint					= 0xDF_FF_FF_FF;
	private ImageButton							playButton;
	private ImageButton							pauseButton;
	private SeekBar								seekBar;
	private TextView							currentTimeView;
	private TextView							totalTimeView;
	private TextView							titleView;
	
	/** should show Set As Ringtone on context menu? */
	private boolean								showSetRingtone					= true;
	/** should show Set As Notification sound on context menu? */
	private boolean								showSetNotification				= true;
	/** should show Set As Alarm Sound on context menu? */
	private boolean								showSetAlarm					= true;
	/** should show Share on context menu? */
	private boolean								showContextShare				= true;
	/** should show Share on options menu? */
	private boolean								showShareOption					= true;
	
	/**
	 * The value the blink runnable applies next; it flips on each run.
	 */
	private boolean								blinkVisible					= false;
	/**
	 * Created on the main thread, so runnables posted to it from task callbacks run where dialogs
	 * and views may be changed.
	 */
	private final Handler						uiHandler						= new Handler();
	
	/**
	 * On connect, takes the service out of the ServiceBinder's serviceRef, syncs the controls,
	 * reconciles the service's playlist with this screen's, and starts any play request that was
	 * waiting for the service.
	 */
	private ServiceConnection					playerConnection				= new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// save the binder
			playerService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			
			refreshPlaybackUi();
			// show correct player state
			if(playerService != null && isPlayingThisPlaylist() && playerService.getState() == AudioService.PlaybackState.Paused)
				startBlinker();
			
			if(playlist != null && playerService != null)
			{
				// Three cases: the service has a non-empty list equal to ours, so we adopt its
				// instance; the service has no tracks, so it gets ours; or it plays another
				// non-empty playlist, in which case neither side changes.
				Playlist serviceList = playerService.getPlaylist();
				if(serviceList != null && serviceList.size() != 0)
				{
					if(playlist.isSamePlaylist(serviceList))
					{
						// if the lists match, the service is playing a track from this activity's playlist
						playlist = serviceList;
						// Clears the service's resume position and turns off auto-resume before
						// any play request comes from this screen.
						playerService.resumePosition = 0;
						playerService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}
				else
				{
					// give the player our playlist
					playerService.setPlaylist(playlist);
					playerService.resumePosition = 0;
					playerService.setAutoResume(false);
				}
				
				// if activity was just started and we have a pending request to play...
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if(pendingAutoPlay)
				{
					// user touched Play button before activity started
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			
			// restore shuffle/repeat indicators
			updateModeIndicators();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	
	private ServiceConnection					cacheConnection					= new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// save the binder
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio594671_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Drops the cached interstitial along with the connection.
			interstitial = null;
		}
	};
	
	/**
	 * Each run flips currentTimeView between visible and invisible; startBlinker starts it while
	 * paused and resetBlinker stops it and forces the time visible.
	 */
	private Blinker								blinkController					= new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			// show/hide the current time, depending on current state
			if(currentTimeView != null)
			{
				int v = (blinkVisible) ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(v);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Polls the player position and reposts itself on the seek bar every 1000 ms, only while the
	 * service reports playing; once the service or seekBar is null (onStop nulls seekBar), the
	 * next run does nothing and the loop ends.
	 */
	private Runnable							progressRunnable				= new Runnable()
	{
		@Override
		public void run()
		{
			if(playerService == null)
				return;
			
			if(seekBar != null)
			{
				int position = playerService.getPosition();
				// getPosition returns -1 when no position is known; the text then shows "0:00"
				// instead of a formatted time.
				if(position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if(playerService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000L);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Every receiver and local broadcast in this screen goes through this in-process manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Audio594671_activity_title);
		
		// Controls come from a ViewStub; if inflation yields nothing the stub is hidden so no
		// empty space is left.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout, which
			// applyColors looks up as R.id.music_controls.
			stub.setInflatedId(ViewStub.NO_ID);
			if(stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		// Buttons are looked up only when not cached yet; updatePlayPauseButtons uses the same
		// lazy lookup.
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton b = (ImageButton) findViewById(R.id.prev);
		if(b != null)
			b.setOnClickListener(this);
		b = (ImageButton) findViewById(R.id.next);
		if(b != null)
			b.setOnClickListener(this);
		
		b = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(b != null)
			b.setOnClickListener(this);
		b = (ImageButton) findViewById(R.id.indicator_repeat);
		if(b != null)
			b.setOnClickListener(this);
		
		// The layout must contain R.id.recycler; the calls below dereference it without a null
		// check.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);
		
		// keepTrackInfo is true when the track info dialog was open or a fetch was pending at save
		// time; it only affects the playlist reload age below.
		boolean keepTrackInfo;
		// restore instance state
		if(savedInstanceState != null)
		{
			keepTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = keepTrackInfo;
			lastStatusHtml = savedInstanceState.getString("LastBad7Html");
			// Only present when a fetch was in flight at save time; otherwise the key is absent
			// and pendingItem stays null.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null)
				keepTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// restore list title bar text
			trackTitleText = savedInstanceState.getString("StatusText");
			// Puts the saved title back on the controls right away, before the service is bound.
			if(trackTitleText != null)
				setTrackTitle(trackTitleText);
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			keepTrackInfo = false;
		}
		
		// A missing AutoPlayTrack extra leaves autoPlayTrack at -1. The extra is read only on a
		// fresh start, not after a rotation or other restore.
		Intent intent = getIntent();
		if(intent != null && savedInstanceState == null)
		{
			// auto play?
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			// from notification?
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		
		// create a new playlist, or refresh it if it already exists
		if(!Audio594671_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio594671_track_types, R.array.Audio594671_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// do not re-load if interacting with track info
				long maxAge = (!showingTrackInfo && !keepTrackInfo) ? 86400000L : 0L;
				requestPlaylistLoad(maxAge);
			}
			else
			{
				// Builds the list straight from the resource arrays with the stored shuffle and
				// repeat modes; refreshList then creates the adapter. The service is usually not
				// bound yet, so autoplay is left to onServiceConnected.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// this is the ID that the playlist will be saved under in PlaylistManager
				builder.id = "Audio594671/playlist_" + 59;
				Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Audio594671_track_files, R.array.Audio594671_track_titles, R.array.Audio594671_track_descriptions, R.array.Audio594671_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		}
		else
		{
			// After a restore these flags were already read from the bundle, so they are only
			// recomputed on a fresh start.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio594671_track_types, R.array.Audio594671_track_files);
				// assume we need a Refresh action, if playlist is being loaded or expanded
				needRefreshAction = playlistExpandable;
			}
			// Shows the spinner for an expansion already in progress; if the menu is not built
			// yet, startRefreshProgress defers it.
			if(Audio594671_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}
		
		// set sound stream to music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// get the display's rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		if(disp != null)
			displayRotation = disp.getRotation();
		// load and apply tint color preferences
		applyTintColor(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id)
		{
			// Keeps the inflated view in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position; both the OK button and cancel
			// clear showingTrackInfo.
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// called if user exits the dialog without using the OK button
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_GET_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the spinner stops the fetch and removes the dialog, so the next
				// showDialog builds a fresh spinner; with no task running nothing is removed.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// cancel any running task
						if(currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							// clear the pending item and remove the progress dialog
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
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
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Fills the info dialog each time it is shown; nothing is filled if the flag was already
		// cleared or the view was never inflated.
		if(id == DIALOG_TRACK_INFO)
		{
			if(!showingTrackInfo || trackInfoView == null)
				return;
			
			TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
			if(text != null)
			{
				// An empty or missing title falls back to the track_has_no_title string.
				String t = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
				text.setText(t);
			}
			
			// Artist
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			text = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if(trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if(heading != null)
					heading.setVisibility(View.VISIBLE);
				if(line != null)
					line.setVisibility(View.VISIBLE);
				if(text != null)
				{
					text.setText(trackInfoArtist);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(heading != null)
					heading.setVisibility(View.GONE);
				if(line != null)
					line.setVisibility(View.GONE);
				if(text != null)
					text.setVisibility(View.GONE);
			}
			
			// Album
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			text = (TextView) trackInfoView.findViewById(R.id.album_text);
			if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if(heading != null)
					heading.setVisibility(View.VISIBLE);
				if(line != null)
					line.setVisibility(View.VISIBLE);
				if(text != null)
				{
					text.setText(trackInfoAlbum);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(heading != null)
					heading.setVisibility(View.GONE);
				if(line != null)
					line.setVisibility(View.GONE);
				if(text != null)
					text.setVisibility(View.GONE);
			}
			
			// Track year
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			text = (TextView) trackInfoView.findViewById(R.id.year_text);
			if(trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if(heading != null)
					heading.setVisibility(View.VISIBLE);
				if(line != null)
					line.setVisibility(View.VISIBLE);
				if(text != null)
				{
					text.setText(trackInfoYear);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(heading != null)
					heading.setVisibility(View.GONE);
				if(line != null)
					line.setVisibility(View.GONE);
				if(text != null)
					text.setVisibility(View.GONE);
			}
			
			// Shoutcast info
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if(heading != null)
					heading.setVisibility(View.VISIBLE);
				if(line != null)
					line.setVisibility(View.VISIBLE);
				if(text != null)
				{
					text.setText(trackInfoShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(heading != null)
					heading.setVisibility(View.GONE);
				if(line != null)
					line.setVisibility(View.GONE);
				if(text != null)
					text.setVisibility(View.GONE);
			}
			
			// Description
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			text = (TextView) trackInfoView.findViewById(R.id.description_text);
			if(trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if(heading != null)
					heading.setVisibility(View.VISIBLE);
				if(line != null)
					line.setVisibility(View.VISIBLE);
				if(text != null)
				{
					text.setText(trackInfoDescription);
					text.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the new description text has been laid
					// out; scrolling before layout would be clamped to the old content height.
					final ScrollView v2 = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if(v2 != null)
					{
						v2.post(new Runnable()
							{
								@Override
								public void run()
								{
									v2.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
			}
			else
			{
				if(heading != null)
					heading.setVisibility(View.GONE);
				if(line != null)
					line.setVisibility(View.GONE);
				if(text != null)
					text.setVisibility(View.GONE);
			}
		}
		else if(id == DIALOG_GET_TRACK_INFO)
		{
			// The spinner's work depends on pendingItem; without one there is nothing to fetch.
			final AudioItem item = pendingItem;
			if(item == null)
			{
				if(uiHandler != null)
				{
					// Removal is posted so it runs after this prepare call and the show that
					// follows it have finished.
					uiHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						});
				}
				return;
			}
			// Live streams get stream statistics; other items get file tags, read from a packaged
			// asset or a remote URI.
			if(item.type.isLiveStream())
			{
				// streaming audio
				if(isNewStatus(item.uri))
				{
					pendingItem = item;
					StreamInfoTask.ItemListener listener = new StreamInfoTask.ItemListener()
					{
						@Override
						public void onLoaded(TrackInfo2 info)
						{
							showTrackInfo(item, info);
						}
					};
					StreamInfoTask task = new StreamInfoTask(listener);
					currentTask = task;
					task.execute(item.uri);
				}
				else
				{
					// use cached info
					showTrackInfo(item, TrackInfo2.empty());
				}
			}
			else
			{
				// pre-recorded audio
				pendingItem = item;
				TrackInfoListener listener = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(final TrackInfo info)
					{
						currentTask = null;
						pendingItem = null;
						if(uiHandler != null)
						{
							uiHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GET_TRACK_INFO);
										// The tag title is used when present and non-empty;
										// otherwise the playlist title. Artist, album and year may
										// stay null, which hides their sections.
										trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : item.title;
										trackInfoArtist = info != null ? info.artist : null;
										trackInfoAlbum = info != null ? info.album : null;
										trackInfoYear = info != null ? info.year : null;
										// An empty string hides the stream statistics section for
										// recorded tracks.
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
						}
					}
				};
				// Assets are read through a file descriptor from the APK; other items are passed
				// as a URI to MetadataLoader.
				if(item.isAsset())
				{
					// file on the device
					AssetInfoTask task = new AssetInfoTask(listener);
					currentTask = task;
					try
					{
						String filename = item.uri;
						// While the playlist still loads, the screen's own folder is used. With
						// folder "audio" and uri "a.mp3", the asset path is "audio/a.mp3".
						String folder = playlist != null ? playlist.folder : "Audio594671";
						if(folder != null && !"".equals(folder))
							filename = folder + "/" + filename;
						AssetFileDescriptor asset = getAssets().openFd(filename);
						task.execute(asset);
					}
					catch(IOException e)
					{
						e.printStackTrace();
						currentTask = null;
						pendingItem = null;
						if(uiHandler != null)
						{
							uiHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GET_TRACK_INFO);
									}
								});
						}
					}
				}
				else
				{
					// file at an HTTP URI
					MetadataLoader task = new MetadataLoader(listener);
					currentTask = task;
					task.execute(item.uri);
				}
			}
		}
	}
	
	@Override
	protected void onRestart()
	{
		// On return to a stopped screen, an expandable list is refreshed: a full expansion if the
		// manager reports EXPANDED, a load of the saved file with a one-day limit if SAVED,
		// nothing for any other status.
		super.onRestart();
		
		// reload the playlist if it is expandable
		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio594671_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(86400000L); // one day
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Saves the first visible row so refreshList can scroll back to it.
		saveListScroll();
		retainingInstance = false;
	}
	
	@Override
	public void onDestroy()
	{
		// Cancels the running fetch so its callback does not post dialog work for a destroyed
		// activity, and drops the service reference before the base teardown.
		if(currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		playerService = null;
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only written when a fetch is pending, so onCreate reads null back otherwise.
		if(pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastStatusHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read live from the open dialog; if the dialog is not showing the
		// key is left out and onCreate falls back to 0.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if(scroll != null)
			{
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// Key names must match the getString calls in onCreate exactly.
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
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		playerMode = PodcastPreferences.getPlayerType(this);
		
		// if service is still running, we should already be bound; if not yet bound, attempt now
		if(!serviceBound && !bindRequested)
		{
			// Bind to the Service
			bindRequested = true;
			Intent i = new Intent("com.mivorio.dev897117.app1034306.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field, keeping registration and removal paired.
		if(audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev897117.app1034306.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.Audio594671.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev897117.app1034306.Audio594671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev897117.app1034306.Audio594671.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev897117.app1034306.Audio594671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev897117.app1034306.Audio594671.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// sync the ui with player state
		refreshPlaybackUi();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Save the playlist if necessary
		if(playlistExpandable && !Audio594671_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistSnapshot();
		// cancel the cache sync task
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if(serviceBound)
		{
			// Unbinding lets a service started only by binding stop; the flags are reset so
			// onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so the next lookups find them again; progressRunnable also
		// stops once seekBar is null.
		titleView = null;
		seekBar = null;
		// stop the progress spinner
		stopRefreshProgress();
		resetBlinker();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// When enabled, Share is forced onto the action bar with its own icon; otherwise it is
		// taken out of the menu.
		if(showShareOption)
		{
			MenuItem mItem = menu.findItem(R.id.share);
			if(mItem != null)
			{
				mItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				mItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);
		
		// The refresh item only exists for expandable lists. A spinner requested before the menu
		// existed (startProgressPending) is started now that the item is available.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressPending)
				startRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.createOptionsMenu(inflater, menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem mi1 = menu.findItem(R.id.shuffle_mode);
		if(mi1 != null)
		{
			SubMenu sMenu = mi1.getSubMenu();
			if(sMenu != null)
			{
				// Any shuffle mode other than SEQUENTIAL checks the "on" entry.
				Playlist.ShuffleMode mode = getShuffleMode();
				int id;
				if(mode == Playlist.ShuffleMode.SEQUENTIAL)
					id = R.id.shuffle_mode_off;
				else
					id = R.id.shuffle_mode_on;
				MenuItem mi2 = sMenu.findItem(id);
				if(mi2 != null)
					mi2.setChecked(true);
			}
		}
		mi1 = menu.findItem(R.id.repeat_mode);
		if(mi1 != null)
		{
			SubMenu sMenu = mi1.getSubMenu();
			if(sMenu != null)
			{
				int id;
				Playlist.RepeatMode mode = getRepeatMode();
				// ONE_TRACK and ALL_TRACKS have their own entries; every other mode checks "off".
				switch(mode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem mi2 = sMenu.findItem(id);
				if(mi2 != null)
					mi2.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch(item.getItemId())
		{
			case R.id.goto_current_track:
				handled = true;
				// Always shows the no_current_track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				handled = true;
				// The scroll position is saved before the list is replaced by the expanded one.
				saveListScroll();
				expandPlaylist();
				// log an event
				String eventName = eventName();
				String label = getString(R.string.Audio594671_activity_title);
				Analytics.logEvent(EVENT, "Refresh", "Audio594671");
				break;
			case R.id.share:
				handled = true;
				
				// The share text is built from the first source available: the service's
				// now-playing text plus, for a remote item, its URI; otherwise the playlist's
				// current item; otherwise a track name from TrackNames.
				String title = "";
				if(playerService != null && playerService.hasTrack())
				{
					String text = playerService.getNowPlayingText();
					// The no_track placeholder is never shared as a title.
					if(text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
					{
						title = getString(R.string.listening_to, text);
					}
					AudioItem curItem = playerService.getCurrentItem();
					if(curItem != null && curItem.isRemote())
					{
						// For a remote item the URI is appended after a space, or used alone when
						// no text was found.
						if(title.length() > 0)
						{
							title += " ";
						}
						title += curItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem curItem = playlist.getCurrentItem();
					title = describeItem(curItem);
				}
				if(title.length() == 0)
				{
					title = getString(R.string.listening_to, TrackNames.getName(this, currentIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(shareIntent);
				break;
			case R.id.stop:
				handled = true;
				if(playerService != null)
				{
					Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
					startService(intent);
				}
				break;
			// The shuffle cases leave handled false, so the base class also receives the item
			// after the mode has changed.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// Repeat entries change the mode only when a playlist exists; otherwise the item falls
			// through to the base class.
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
		}
		
		if(!handled)
			return super.onOptionsItemSelected(item);
		return true;
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item ids are track indices set by onCreateItemContextMenu; -1 is never a row.
		int trackIndex = item.getItemId();
		// Id -1 marks items not built by onCreateItemContextMenu. They go to super.
		if(trackIndex == -1)
			return super.onContextItemSelected(item);
		
		int option = item.getGroupId();
		switch(option)
		{
			case CONTEXT_MENU_TRACK_INFO:
			{
				if(playlist != null)
				{
					AudioItem infoItem = playlist.getItem(trackIndex);
					if(infoItem != null)
					{
						pendingItem = infoItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			}
			
			case CONTEXT_MENU_RINGTONE:
				// Each sound choice first needs the WRITE_SETTINGS ability; without it the user is
				// sent to the system screen and onActivityResult resumes the request.
				if(showSetRingtone)
				{
					if(canWriteSettings())
						requestSetSound(PERMISSION_SET_RINGTONE, trackIndex);
					else
						requestWriteSettings(PERMISSION_SET_RINGTONE, trackIndex);
				}
				break;
			
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if(showSetNotification)
				{
					if(canWriteSettings())
						requestSetSound(PERMISSION_SET_NOTIF_SOUND, trackIndex);
					else
						requestWriteSettings(PERMISSION_SET_NOTIF_SOUND, trackIndex);
				}
				break;
			
			case CONTEXT_MENU_ALARM_SOUND:
				if(showSetAlarm)
				{
					if(canWriteSettings())
						requestSetSound(PERMISSION_SET_ALARM_SOUND, trackIndex);
					else
						requestWriteSettings(PERMISSION_SET_ALARM_SOUND, trackIndex);
				}
				break;
			
			case CONTEXT_MENU_SHARE:
				if(showContextShare)
				{
					Intent intent = null;
					
					if(playlist != null)
					{
						AudioItem shareItem = playlist.getItem(trackIndex);
						if(shareItem != null)
						{
							// describeItem builds the listening_to text; the TrackNames fallback
							// is used only when that comes back empty.
							String title = describeItem(shareItem);
							if(title.length() == 0)
							{
								title = getString(R.string.listening_to, TrackNames.getName(this, currentIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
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
					if(intent != null)
						startActivity(intent);
				}
				break;
			
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
			{
				if(playlist != null)
				{
					AudioItem download = playlist.getItem(trackIndex);
					// Live streams cannot be downloaded, so these rows are skipped.
					if(download != null && download.isDownloadable() && !download.type.isLiveStream())
					{
						// Each PendingIntent gets its own IdGenerator.next() code. A
						// PendingIntent that matches an earlier one in action, component and
						// request code is the same PendingIntent, and with flags 0 the earlier
						// extras are kept. With a shared code, TRACK_INDEX or TITLE from an
						// earlier tap could be played instead.
						int requestCode = IdGenerator.next();
						Playlist list = playlist;
						String title = download.title;
						Intent play = new Intent("com.mivorio.dev897117.app1034306.audio.action.PLAY", null, this, AudioService.class);
						play.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", trackIndex);
						play.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
						if(list != null)
							play.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_ID", list.id);
						play.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_MANAGER_PREFIX", Audio594671_PlaylistManager.getPrefix());
						if(title != null && !title.isEmpty())
							play.putExtra("com.mivorio.dev897117.app1034306.extra.TITLE", title);
						// lets the service reload the playlist before playing
						Intent load = Audio594671_PlaylistManager.createLoadIntent(this, "Audio594671_playlist.json");
						play.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), load, 0));
						// This PendingIntent is what the cache service fires once the download is
						// done, starting playback of the downloaded track.
						PendingIntent service = PendingIntent.getService(this, requestCode, play, 0);
						if(service != null)
						{
							// With a bound cache service the download is queued directly;
							// otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
							// PendingIntent to the service.
							if(cacheService != null)
							{
								cacheService.download(download.uri, false, true, service);
							}
							else
							{
								Intent i = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", download.uri);
								i.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", true);
								i.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT", service);
								startService(i);
							}
							// log
							String eventName = eventName();
							String label = getString(R.string.Audio594671_activity_title);
							Analytics.logEvent(EVENT, "Play", "Audio594671");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			
			case CONTEXT_MENU_DOWNLOAD:
			{
				if(playlist != null)
				{
					AudioItem download = playlist.getItem(trackIndex);
					if(download != null && download.isDownloadable() && !download.type.isLiveStream())
					{
						// Without a bound cache service the download is requested through a
						// DOWNLOAD intent with AUTOPLAY false.
						if(cacheService == null)
						{
							Intent i = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", download.uri);
							i.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", false);
							startService(i);
						}
						else
						{
							cacheService.downloadFile(download.uri);
						}
					}
				}
				break;
			}
			
			case CONTEXT_MENU_PAUSE_CACHE:
			{
				// Pausing a download needs a bound cache service; if it is not bound, nothing
				// happens.
				if(playlist != null && cacheService != null)
				{
					AudioItem pause = playlist.getItem(trackIndex);
					if(pause != null)
						cacheService.cancelDownload(pause.uri);
				}
				break;
			}
			
			// Both menu groups start the same track and log the same event.
			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_TRACK:
			{
				playTrack(trackIndex);
				// log
				String eventName = eventName();
				String label = getString(R.string.Audio594671_activity_title);
				Analytics.logEvent(EVENT, "Play", "Audio594671");
				break;
			}
			
			case CONTEXT_MENU_PAUSE:
				// Pause and Stop only act when the service plays this playlist and the tapped row
				// is its current track.
				if(playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					playerService.resumePosition = 0;
					playerService.setAutoResume(false);
					Intent i = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
					startService(i);
				}
				break;
			
			case CONTEXT_MENU_STOP:
				if(playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					playerService.resumePosition = 0;
					playerService.setAutoResume(false);
					Intent i = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
					startService(i);
				}
				break;
			
			case CONTEXT_MENU_REWIND:
				if(playerService != null && playlist != null)
				{
					boolean changed = false;
					// For the current track the player seeks to 0 and the cached progress is
					// reset; for another row only the cached progress is reset, which needs a
					// bound cache service.
					if(playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						playerService.resumePosition = 0;
						playerService.setAutoResume(false);
						playerService.seekTo(0);
						if(cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						}
						changed = true;
					}
					else if(cacheService != null)
					{
						cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						changed = true;
					}
					if(changed)
					{
						// Rows are redrawn so the reset progress is shown.
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			
			case CONTEXT_MENU_DELETE:
			{
				if(playlist != null)
				{
					AudioItem del = playlist.getItem(trackIndex);
					if(del != null)
					{
						// Deletion goes straight to the bound cache service, or through a DELETE
						// intent when it is not bound.
						if(cacheService == null)
						{
							Intent i = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", del.uri);
							startService(i);
						}
						else
						{
							cacheService.deleteItem(del.uri);
						}
					}
				}
				break;
			}
			
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onClick(View v)
	{
		if(v == null)
			return;
		int id = v.getId();
		if(id == R.id.play)
		{
			if(playerService != null)
			{
				// Play hands over this screen's playlist first, so the service starts from this
				// list even if it was playing another one.
				playerService.setPlaylist(playlist);
				playerService.resumePosition = 0;
				
				// start the service if it is not already running
				Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
				// Starts at the playlist's current index, or 0 when there is no playlist.
				int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", currentIndex);
				intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
				startService(intent);
				
				// log an event
				String eventName = eventName();
				String label = getString(R.string.Audio594671_activity_title);
				Analytics.logEvent(EVENT, "Play", "Audio594671");
			}
		}
		else if(id == R.id.pause)
		{
			if(playerService != null)
			{
				Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.stop)
		{
			if(playerService != null)
			{
				Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.prev)
		{
			// Previous and Next control the service only when it plays this playlist; otherwise
			// they just move the playlist's current index and redraw the rows, without starting
			// playback.
			if(isPlayingThisPlaylist())
			{
				Intent intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
				startService(intent);
			}
			else
			{
				if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if(id == R.id.next)
		{
			if(isPlayingThisPlaylist())
			{
				Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
				startService(intent);
			}
			else
			{
				if(playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if(id == R.id.indicator_shuffle)
		{
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if(id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = getRepeatMode();
			// Each tap steps OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
			switch(mode)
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
	
	/** returns true while playerService is running the current playlist */
	private boolean isPlayingThisPlaylist()
	{
		// True only when the service is bound and its playlist isSamePlaylist as the one shown
		// here.
		return playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
	}
	
	/** called only after WRITE_SETTINGS permission is available */
	private void requestSetSound(int requestType, int track)
	{
		// The permission and
		// settings callbacks read both fields to finish the request.
		pendingPermissionRequest = requestType;
		pendingPosition = track;
		// issue a permission request if needed
		int permissionState = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(permissionState != PackageManager.PERMISSION_GRANTED)
		{
			// show an explanation if we need one
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch(which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The pending request type is reused as the request code, so
									// the result callback knows which sound to set.
									ActivityCompat.requestPermissions(Audio594671.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
									break;
								default:
									pendingPermissionRequest = -1;
									pendingPosition = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionRequest = -1;
							pendingPosition = -1;
						}
					});
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
		}
		else
		{
			// Permission already granted: the request type maps to a sound type (1→1, 2→2, 3→4)
			// and the pending state is cleared.
			switch(requestType)
			{
				case PERMISSION_SET_RINGTONE:
					setItemAsSound(track, SOUND_TYPE_RINGTONE);
					break;
				case PERMISSION_SET_NOTIF_SOUND:
					setItemAsSound(track, SOUND_TYPE_NOTIFICATION);
					break;
				case PERMISSION_SET_ALARM_SOUND:
					setItemAsSound(track, SOUND_TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingPosition = -1;
		}
	}
	
	/** asks the user to allow changing system settings */
	private void requestWriteSettings(int requestType, int track)
	{
		// set pending request type and track index
		pendingPermissionRequest = requestType;
		pendingPosition = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch(which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system write-settings screen for this package; the result
							// returns with PERMISSION_SET_SYSTEM_SOUND.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev897117.app1034306"));
							startActivityForResult(intent, PERMISSION_SET_SYSTEM_SOUND);
							break;
						default:
							pendingPermissionRequest = -1;
							pendingPosition = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionRequest = -1;
					pendingPosition = -1;
				}
			});
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case PERMISSION_SET_RINGTONE:
				// An empty grantResults means the request was interrupted; then nothing is set.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsSound(pendingPosition, SOUND_TYPE_RINGTONE);
				break;
			case PERMISSION_SET_NOTIF_SOUND:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsSound(pendingPosition, SOUND_TYPE_NOTIFICATION);
				break;
			case PERMISSION_SET_ALARM_SOUND:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsSound(pendingPosition, SOUND_TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared after every result, including codes passed to the base class.
		pendingPermissionRequest = -1;
		pendingPosition = -1;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// return from the write settings screen
		if(requestCode == PERMISSION_SET_SYSTEM_SOUND)
		{
			// The screen returns no useful result code, so the ability is checked again; when
			// granted and a request is still pending, requestSetSound runs the storage step next.
			if(canWriteSettings())
			{
				if(pendingPermissionRequest != -1 && pendingPosition != -1)
				{
					// allowed to write settings
					requestSetSound(pendingPermissionRequest, pendingPosition);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// clear pending request
		currentTask = null;
		pendingItem = null;
		
		if(uiHandler != null)
		{
			uiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GET_TRACK_INFO);
						setStreamTrackInfo(item, info);
						// reset scroll y value
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						isNewStatus(item.uri);
					}
				});
		}
	}
	
	/** fills the track info fields from a stream item and its stream info */
	private void setStreamTrackInfo(AudioItem item, TrackInfo2 info)
	{
		String text;
		// TrackInfo2.empty() is compared by reference; that object, or null, means no stream
		// statistics, and only the item title is used.
		if(info != null && info != TrackInfo2.empty())
		{
			String newline = System.getProperty("line.separator");
			// A song title is put below the station name after a blank line: "Radio" and "Song"
			// give "Radio", an empty line, then "Song".
			if(info.getSongTitle().length() > 0)
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			else
				trackInfoTitle = item.title;
			// A status of 0 means offline; any other value means online. Listener counts and
			// bitrate follow on separate lines.
			String localOnline = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			text = localOnline + newline;
			text += getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newline;
			text += getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline;
			text += getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline;
			text += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			text = "";
		}
		trackInfoShoutcast = text;
		// artist
		trackInfoArtist = "";
		// album
		trackInfoAlbum = "";
		// year
		trackInfoYear = "";
		// description
		trackInfoDescription = item.description;
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		// tint the shuffle icon according to current shuffle mode and tint color preference
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			// SHUFFLE only retints the current drawable; the other modes also reset the icon and
			// use the dimmer secondary tint.
			switch(mode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
	{
		// change the shuffle mode for the current playlist (if exists) and for the playerService's playlist
		if(playlist != null)
		{
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist serviceList = (playerService != null) ? playerService.getPlaylist() : null;
		if(serviceList != null)
		{
			serviceList.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is reshuffled only when hasSameOrder does not report a match
				// with ours, so a list just shuffled here is not reshuffled into a different
				// order.
				if(playlist == null || !serviceList.hasSameOrder(playlist))
					serviceList.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// save shuffle mode preference
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				// Stored by enum name, which readShuffleModePref parses back with valueOf.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(toast != null && toast.length() > 0)
			showToast(toast);
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		// tint the repeat icon according to current repeat mode and tint color preference
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
		{
			// ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS get the full tint, OFF
			// and any other mode the secondary tint.
			switch(mode)
			{
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					// repeat the current track
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					// repeat the entire list
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode mode, String toast)
	{
		// change the repeat mode for the current playlist and the playerService's
		if(playerService != null)
		{
			// The service's mode is set through its own setter, and this screen's list through the
			// field.
			playerService.setRepeatMode(mode);
		}
		if(playlist != null)
			playlist.repeatMode = mode;
		
		updateRepeatIndicator(mode);
		
		// save repeat mode preference
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				// Stored by enum name so readRepeatModePref can read it back with valueOf.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if(toast != null && toast.length() > 0)
			showToast(toast);
	}
	
	/** shows the current shuffle and repeat modes */
	private void updateModeIndicators()
	{
		// Reads the modes through the getters, so stored preferences win over the playlist and the
		// service.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	private static String eventName()
	{
		return (EVENT).toLowerCase() + "_event";
	}
	
	/** called only after WRITE_SETTINGS permission is available */
	private void setItemAsSound(int trackIndex, int soundType)
	{
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and for ringtones a phone radio. Each failure shows a toast and stops.
		if(!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundLabel(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		if(playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
		if(item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		
		if(item.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundLabel(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if(!isPhone() && soundType == SOUND_TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		
		// The actual file copy and setting happen in SetRingtoneService, which gets the item, the
		// playlist's asset folder and the sound type.
		Intent i = new Intent(this, SetRingtoneService.class);
		i.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_ITEM", item);
		i.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		i.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(i);
	}
	
	private void setCurrentTimeText(String time)
	{
		// The time views are looked up lazily and cached; a null view turns the call into a no-op.
		if(currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(time);
	}
	
	private void setTotalTimeText(String time)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(time);
	}
	
	/** applies the tint color to the music controls; -1 takes it from the toolbar theme */
	private void applyTintColor(int color)
	{
		// -1 takes the tint from the toolbar theme's primary text color; if the theme attribute is
		// missing the previous tintColor is kept. Because -1 is also opaque white in ARGB, that
		// color cannot be passed explicitly.
		if(color == -1)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if(themeId != 0)
			{
				tintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			tintColor = color;
		}
		// The secondary tint equals the main one unless the toolbar theme supplies a secondary
		// text color.
		secondaryTint = tintColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(themeId != 0)
		{
			secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), tintColor);
		}
		// Play, pause, previous, next, title and time texts get the main tint; shuffle and repeat
		// get the secondary tint.
		ImageView play = (ImageView) findViewById(R.id.play);
		if(play != null)
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if(pause != null)
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView) findViewById(R.id.track_title);
		if(title != null)
			title.setTextColor(tintColor);
		TextView current = (TextView) findViewById(R.id.time_current);
		if(current != null)
			current.setTextColor(tintColor);
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if(prev != null)
			prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView) findViewById(R.id.next);
		if(next != null)
			next.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if(shuffle != null)
			shuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeat != null)
			repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		TextView total = (TextView) findViewById(R.id.time_total);
		if(total != null)
			total.setTextColor(tintColor);
	}
	
	@Override
	protected void applyColors(int backgroundColor, int controlTint)
	{
		// -1 leaves the control background as it is; any other value is stored in accentColor and
		// painted on the music_controls root.
		if(backgroundColor != -1)
		{
			accentColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if(controls != null)
				controls.setBackgroundColor(accentColor);
		}
		applyTintColor(controlTint);
	}
	
	@Override
	public String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityType()
	{
		return "Audio";
	}
	
	@Override
	protected String getActivityTitle()
	{
		return getString(R.string.Audio594671_activity_title);
	}
	
	@Override
	protected boolean shouldShowAds()
	{
		return adPolicy.isAllowed(this, "none");
	}
	
	@Override
	protected void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void refreshAds()
	{
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onItemClick(int trackIndex)
	{
		// play this track
		if(trackIndex < 0)
			return;
		playTrack(trackIndex);
		// tell analytics we played this track
		String eventName = eventName();
		String label = getString(R.string.Audio594671_activity_title);
		Analytics.logEvent(EVENT, "Play", "Audio594671");
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex)
	{
		// Nothing is added for an invalid index, so the menu only appears for real rows.
		if(playlist != null && playlist.isValidIndex(trackIndex))
		{
			// set title
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(CONTEXT_MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry is shown only on devices with a phone radio.
			if(showSetRingtone && isPhone())
				contextMenu.add(CONTEXT_MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
			if(showSetNotification)
				contextMenu.add(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			if(showSetAlarm)
				contextMenu.add(CONTEXT_MENU_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			if(showContextShare)
				contextMenu.add(CONTEXT_MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Start playing the selected track
	 *
	 * @param trackNumber the position of the track in the current playlist to start playing
	 */
	private void playTrack(int trackNumber)
	{
		// The index is set on the playlist even when the service is not bound yet; the item itself
		// is read from the adapter.
		if(playlist != null)
			playlist.setCurrentIndex(trackNumber);
		// get the item to play
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackNumber) : null;
		// Playback needs both an item at that position and a service reference; otherwise nothing
		// is sent.
		if(item != null && playerService != null)
		{
			playerService.setPlaylist(playlist);
			playerService.resumePosition = 0;
			playerService.setAutoResume(false);
			
			Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
			intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", trackNumber);
			startService(intent);
			
			// Dropping titleView makes refreshPlaybackUi replace the title with the service's
			// now-playing text.
			titleView = null;
			// if service is not yet bound, bind it now
			if(!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}
	
	/** sets the current track title */
	private void setTrackTitle(String title)
	{
		// Kept in trackTitleText so the title can be saved and restored, and compared against the
		// no_track text.
		trackTitleText = title;
		if(titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if(titleView != null)
		{
			titleView.setText(title);
		}
	}
	
	/** indicates whether external storage is available */
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; read-only and other states are treated as unavailable.
		return(Environment.MEDIA_MOUNTED.equals(state));
	}
	
	/** returns a string describing the given type of sound */
	private String soundLabel(int soundType)
	{
		int label;
		switch(soundType)
		{
			case SOUND_TYPE_RINGTONE:
				label = R.string.ringtone;
				break;
			case SOUND_TYPE_NOTIFICATION:
				label = R.string.notification_sound;
				break;
			case SOUND_TYPE_ALARM:
				label = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
		return getString(label);
	}
	
	/** asks PlaylistManager to load the saved playlist if it is not older than maxAge */
	private void requestPlaylistLoad(long maxAge)
	{
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a file older than
		// maxAge is treated as absent.
		Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594671.PlaylistManager.action.LOAD", null, this, Audio594671_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594671_playlist.json");
		intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/** does a full load of the playlist */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594671.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio594671_PlaylistManager.class);
		// construct the playlist
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		// this is the ID that PlaylistManager will save the playlist under
		builder.id = "Audio594671/playlist_" + 59;
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// store the playlist
		Audio594671_PlaylistManager.setCurrentPlaylist(builder.build());
		// set the intent extras
		intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594671_track_files);
		intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594671_track_titles);
		intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594671_track_descriptions);
		intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594671_track_types);
		// set the filename for saving after expansion
		intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594671_playlist.json");
		intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// show the refresh spinner in the action bar
		startRefreshProgress();
	}
	
	private void refreshList()
	{
		if(trackList == null)
			return;
		// The first call creates the adapter; later calls only swap its playlist so the view keeps
		// its adapter.
		if(trackList.getAdapter() == null)
		{
			// create the adapter
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio594671);
			trackList.setAdapter(adapter);
		}
		else
		{
			// set the new playlist
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListScroll();
		// handle pending autoplay
		if(playlist != null && playerService != null)
		{
			// Autoplay starts only if the service is stopped, or paused on another playlist; a
			// track from this list that is playing or paused is left alone.
			if(autoPlayTrack >= 0)
			{
				boolean isPlaylistMatch = playlist.isSamePlaylist(playerService.getPlaylist());
				if(playerService.isStopped() || (playerService.isPaused() && !isPlaylistMatch))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending Play tap there is nothing to do, and the flag is left as is.
				if(!pendingAutoPlay)
					return;
				boolean isPlaylistMatch = playlist.isSamePlaylist(playerService.getPlaylist());
				if(playerService.isStopped() || (playerService.isPaused() && !isPlaylistMatch))
					playTrack(0);
			}
			pendingAutoPlay = false;
		}
	}
	
	/** takes the playlist loaded by PlaylistManager over into the player service */
	private void syncServicePlaylist(Playlist loaded)
	{
		if(playerService != null && loaded != null)
		{
			Playlist serviceList = playerService.getPlaylist();
			if(serviceList != null)
			{
				Playlist.reset();
				// If the service is on another playlist than the loaded one, it is left untouched;
				// otherwise the loaded list takes over and the service's current track is found in
				// it.
				if(!serviceList.matches(playlist))
				{
					if(!serviceList.isSamePlaylist(loaded))
						return;
					// translate the track index from the old list to the new one
					int newIndex = serviceList.getCurrentIndex();
					// The service's index is kept if the item there is still the current item;
					// otherwise the current item is looked up in the new list, first as an item
					// and then by uri; -1 means not found.
					if(newIndex == -1 || !AudioItem.areSame(serviceList.getItem(newIndex), playerService.getCurrentItem()))
					{
						AudioItem track = playerService.getCurrentItem();
						if(track != null)
						{
							newIndex = loaded.indexOf(track);
							if(newIndex == -1)
								newIndex = loaded.indexOfUri(track.uri);
						}
						else
							newIndex = -1;
					}
					// An index not valid in the new list leaves its current index as it was.
					if(loaded.isValidIndex(newIndex))
						loaded.setCurrentIndex(newIndex);
				}
				// restore the player state
				loaded.playbackState = playerService.getState();
			}
			// Set the playlist to use for future control actions
			playerService.setPlaylist(loaded);
			playerService.resumePosition = 0;
		}
	}
	
	private SharedPreferences getPrefs()
	{
		// Mode 0 is private; this file holds the shuffle and repeat preferences for the screen.
		return getSharedPreferences("com.mivorio.dev897117.app1034306.AudioActivity", 0);
	}
	
	private Playlist.RepeatMode getRepeatMode()
	{
		// readRepeatModePref returns OFF when the key is absent, so the playlist and service
		// fallbacks are only reached when prefs is null. valueOf throws if the stored string is
		// not a constant name.
		Playlist.RepeatMode mode = readRepeatModePref();
		if(mode == null)
		{
			if(playlist != null)
				mode = playlist.repeatMode;
			else if(playerService != null)
				mode = playerService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same order as getRepeatMode: stored preference first, with SEQUENTIAL as its default.
		Playlist.ShuffleMode mode = readShuffleModePref();
		if(mode == null)
		{
			if(playlist != null)
				mode = playlist.shuffleMode;
			else if(playerService != null)
				mode = playerService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	private Playlist.RepeatMode readRepeatModePref()
	{
		SharedPreferences prefs = getPrefs();
		return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}
	
	private Playlist.ShuffleMode readShuffleModePref()
	{
		SharedPreferences prefs = getPrefs();
		return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}
	
	private void restoreListScroll()
	{
		// getPreferences(0) is private to this activity, separate from getPrefs.
		SharedPreferences prefs = getPreferences(0);
		if(prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if(trackLayoutManager != null)
				trackLayoutManager.scrollToPosition(index);
		}
	}
	
	private void saveListScroll()
	{
		if(trackLayoutManager != null)
		{
			// The first fully visible row is stored; -1 (no row fully visible) becomes 0.
			int firstVisible = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisible == -1)
				firstVisible = 0;
			SharedPreferences prefs = getPreferences(0);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if(playlist != null)
					{
						// The playback state and current index are also written to the same
						// preferences.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private void savePlaylistSnapshot()
	{
		// send a message to save a complete snapshot of this list to PlaylistManager
		Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594671.PlaylistManager.action.SAVE", null, this, Audio594671_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594671_playlist.json");
		// The manager reads the list from its static state when the SAVE action runs, so it is set
		// before startService.
		Audio594671_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/** shows a short Toast message, reusing the same Toast */
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			// One Toast is reused, so quick taps replace its text instead of queuing several
			// messages.
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void startRefreshProgress()
	{
		// this may be called before onCreateOptionsMenu
		boolean isWaiting = false;
		// Before the menu exists refreshMenuItem is null, so the request is remembered in
		// startProgressPending and onCreateOptionsMenu starts the spinner later.
		if(refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		else
			isWaiting = true;
		startProgressPending = isWaiting;
	}
	
	/** stops the refresh progress */
	private void stopRefreshProgress()
	{
		if(refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		// Also clears a deferred request, so a later menu build does not start a spinner for
		// finished work.
		startProgressPending = false;
	}
	
	private void refreshPlaybackUi()
	{
		// The seek bar is looked up on every call; without one in the layout nothing else is
		// updated.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar == null)
			return;
		
		// With no service, or a service playing another playlist, the controls show the stopped
		// state with the no_track title.
		if(playerService == null || !isPlayingThisPlaylist())
		{
			// reset the UI to the stopped state
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlinker();
			RecyclerView.Adapter adapter = trackList.getAdapter();
			if(adapter != null)
				adapter.notifyDataSetChanged();
			return;
		}
		
		seekBar.setEnabled(true);
		if(playerService.hasTrack())
		{
			// set max duration and current time
			seekBar.setMax(playerService.getDuration());
			// set the track title
			if(titleView == null || trackTitleText == null || trackTitleText.equals(getString(R.string.no_track)))
			{
				setTrackTitle(playerService.getNowPlayingText());
			}
			int currentTime = playerService.getPosition();
			String s2;
			if(currentTime != -1)
			{
				seekBar.setProgress(currentTime);
				s2 = TimeFormatter.format(currentTime);
			}
			else
			{
				seekBar.setProgress(0);
				s2 = "0:00";
			}
			setCurrentTimeText(s2);
			int duration = playerService.getDuration();
			setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
			if(playerService.isPlaying())
				seekBar.postDelayed(progressRunnable, 1000L);
		}
		else
			seekBar.setProgress(0);
		// attach the seek bar listener
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					// seek if in the shown playlist
					if(fromUser && playerService != null)
					{
						if(isPlayingThisPlaylist())
							playerService.seekTo(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar bar)
				{
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar bar)
				{
				}
			});
		
		updatePlayPauseButtons(playerService.isPlaying());
	}
	
	private void updatePlayPauseButtons(boolean playing)
	{
		// A playing service counts only when it plays this playlist, so another list's playback
		// shows Play here.
		playing = playing && isPlayingThisPlaylist();
		
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null)
		{
			if(playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void resetBlinker()
	{
		// Runs only when the time view was looked up before; it then stops blinking and leaves the
		// time visible.
		if(blinkController != null && currentTimeView != null)
		{
			blinkController.stop();
			// always show time when not paused
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void startBlinker()
	{
		if(blinkController != null)
			blinkController.start();
	}
	
	private void resetSeekBar()
	{
		// Used for the Stopped state; it finds the seek bar again if onStop dropped it.
		if(seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}
	
	private String describeItem(AudioItem item)
	{
		String title = "";
		if(item != null)
		{
			String name = item.title;
			if(name != null && name.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: title "Song", artist "A", year "2000" and no album give "Song (A,
				// 2000)"; album "B" alone gives "Song (B)". A remote item then gets " " plus its
				// uri appended.
				if(hasArtist || hasAlbum || hasYear)
				{
					name += " (";
					if(hasArtist)
					{
						name += artist;
						if(hasAlbum)
							name += ", " + album;
						if(hasYear)
							name += ", " + year;
					}
					else if(hasAlbum)
					{
						name += album;
						if(hasYear)
							name += ", " + year;
					}
					else if(hasYear)
						name += year;
					name += ")";
				}
				if(item.isRemote())
					title = ((name.length() > 0) ? name + " " : name) + item.uri;
				else
					title = name;
			}
			else
			{
				// Without a title the uri is used, and the result is still wrapped in
				// listening_to, possibly around an empty string.
				String uri = item.uri;
				if(uri != null && uri.length() > 0)
					title = item.uri;
			}
		}
		return getString(R.string.listening_to, title);
	}
	
	/** returns true if the given uri differs from the last fetched status */
	private boolean isNewStatus(String uri)
	{
		// A null uri is never new; any non-null uri that differs from lastStatusHtml is.
		return uri != null && !uri.equals(lastStatusHtml);
	}
	
	/** returns true if the cached file at the given path exists */
	boolean cacheFileExists(String path)
	{
		// Needs a bound cache service to turn the stored file name into a path; an empty or null
		// name counts as absent.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}
	
	private boolean canWriteSettings()
	{
		// Before API 23 apps had this ability without asking, so only newer versions check it.
		if(Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		else
			return true;
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel both call okListener, which tells them apart by the which argument; Back
		// or an outside touch calls cancelListener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}
	
	private boolean isPhone()
	{
		TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as a phone; PHONE_TYPE_NONE (for example a Wi-Fi-only
		// tablet) does not.
		return mTelephonyManager == null || mTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/** synchronizes the cache of the given playlist with the file system */
	final class PlaylistCacheTask extends AsyncTask
	{
		/**
		 * Must be set before execute; doInBackground dereferences it without a check.
		 */
		Audio594671 activity;
		
		@Override
		protected void onPostExecute(Object result)
		{
			// called in the UI thread
			Boolean changed = (Boolean) result;
			// The result is a Boolean; rows are redrawn only when an entry changed and the task
			// was not cancelled.
			if(!isCancelled() && changed && activity.trackList != null)
			{
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected void onCancelled()
		{
		}
		
		@Override
		protected Object doInBackground(Object[] args)
		{
			// called in a worker thread
			Playlist list = activity.playlist;
			boolean changed = false;
			if(list != null && activity.cacheService != null)
			{
				boolean useIntStorage = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				
				if(activity.playerService != null)
				{
					boolean playingThisList = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is compared against
					// instead, so no row counts as current.
					AudioItem currentItem = (playingThisList) ? activity.playerService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for(int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item == null)
							continue;
						String uri = item.uri;
						boolean isCurrentItem = item.isSameItem(currentItem);
						// do not overwrite cache with default values if item is not in the cache
						if(activity.cacheService.isInCache(uri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							// Flagged entries lose their flag when caching is off or the file is
							// gone; DOWNLOADED entries are flagged if the file exists and reset to
							// NONE otherwise.
							if(cacheItem.pinned)
							{
								if(!(useIntStorage && activity.cacheFileExists(cacheItem.fileName)))
								{
									activity.cacheService.setItemFlag(uri, false);
									changed = true;
								}
							}
							else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean keep = useIntStorage && activity.cacheFileExists(cacheItem.fileName);
								if(keep)
									activity.cacheService.setItemFlag(uri, true);
								else
									activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, queued downloadable non-stream entries are
							// started; PLAYING or STREAMING entries that are not the current track
							// become STOPPED.
							if(autoDownload && state == CacheItem.CacheState.QUEUED)
							{
								// auto-download is on
								if(item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.cacheService.downloadFile(item.uri);
								}
							}
							else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrentItem))
							{
								activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// if the playing track is not marked playing, mark it
						if(playingThisList && isCurrentItem)
						{
							CacheItem.CacheState state;
							if(activity.playerService.isPlaying())
							{
								state = (activity.playerService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else if(activity.playerService.isPaused())
							{
								state = CacheItem.CacheState.PAUSED;
							}
							else
								continue;
							activity.cacheService.setItemState(uri, state);
							changed = true;
						}
					}
				}
				else
				{
					// don't change playing state unless service is running
					int size = activity.playlist.size();
					for(int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item == null)
							continue;
						String url = item.uri;
						// do not overwrite cache with default values if item is not in the cache
						if(activity.cacheService.isInCache(url))
						{
							CacheItem cacheItem = activity.cacheService.getItem(url);
							if(cacheItem.pinned)
							{
								boolean keep = useIntStorage && activity.cacheFileExists(cacheItem.fileName);
								if(keep)
									continue;
								activity.cacheService.setItemFlag(url, false);
							}
							else
							{
								if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								boolean keep = useIntStorage && activity.cacheFileExists(cacheItem.fileName);
								if(keep)
									activity.cacheService.setItemFlag(url, true);
								else
									activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}
	}
	
	/** receives broadcasts from AudioService */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Broadcasts about another playlist are ignored, so this screen only reflects its own
			// list.
			if(!isPlayingThisPlaylist())
				return;
			
			if("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
				// The state extra must be an exact PlaybackState name; valueOf throws for anything
				// else.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch(state)
				{
					// Preparing already shows Pause and a zero position before audio starts.
					case Preparing:
						if(playerService != null)
							setTrackTitle(playerService.getNowPlayingText());
						updatePlayPauseButtons(true);
						resetBlinker();
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetBlinker();
						// After a stop the title is blanked, unless it already shows the no_track
						// text.
						if(trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						// Playing runs a full refresh, which also restarts the progress loop;
						// Paused starts the blinking time.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetBlinker();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinker();
						break;
					default:
						break;
				}
				// update the list view
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			if("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					// Falls back to 0 when the extra is missing.
					int newPosition = intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					// update the time view
					setCurrentTimeText(TimeFormatter.format(newPosition));
				}
				return;
			}
			if("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String newText = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; text arriving after the service stopped is blanked
				// so a stream's last title does not stay on screen.
				if(newText == null || newText.length() == 0)
					newText = getString(R.string.no_track);
				else if(playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped)
				{
					// don't show text from shoutcast stream after it is stopped
					if(trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track)))
						newText = "";
				}
				setTrackTitle(newText);
				return;
			}
			// TRACK_CHANGED gets no handling here; only ERROR shows its message in the title.
			if(!"com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev897117.app1034306.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE");
				if(error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!"com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if("com.mivorio.dev897117.app1034306.Audio594671.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// the service keeps its list if it is playing another playlist
				boolean isCurrentPlaylist = !(playerService == null || (playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist)));
				// Do not lose the changes made by user on this view.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist saved = Audio594671_PlaylistManager.getCurrentPlaylist();
				if(saved != null)
				{
					// Take the new playlist
					playlist = saved;
					// Move saved states back to new playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// The loaded list is saved back at once, carrying the current modes.
					savePlaylistSnapshot();
					// Update the playerService's copy of the playlist, if any.
					if(isCurrentPlaylist)
					{
						playerService.setPlaylist(playlist);
						playerService.resumePosition = 0;
					}
					refreshPlaybackUi();
					if(playerService != null && isPlayingThisPlaylist() && playerService.getState() == AudioService.PlaybackState.Paused)
						startBlinker();
				}
				return;
			}
			if("com.mivorio.dev897117.app1034306.Audio594671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// there is no saved playlist yet
				expandPlaylist();
				return;
			}
			if("com.mivorio.dev897117.app1034306.Audio594671.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same takeover as for a loaded list, but without saving or a player UI refresh;
				// the spinner is stopped whether or not a list came back.
				boolean isCurrentPlaylist = !(playerService == null || (playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist)));
				// Do not lose the changes made by user on this view.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist saved = Audio594671_PlaylistManager.getCurrentPlaylist();
				if(saved != null)
				{
					// Take the new playlist
					playlist = saved;
					// Move saved states back to new playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// Update the playerService's copy of the playlist, if any.
					if(isCurrentPlaylist)
					{
						playerService.setPlaylist(playlist);
						playerService.resumePosition = 0;
					}
				}
				stopRefreshProgress();
				return;
			}
			if(!"com.mivorio.dev897117.app1034306.Audio594671.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev897117.app1034306.Audio594671.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS");
				if(error != null)
				{
					// The status extra must be an exact PlaylistStatus name; only ERROR_EXPANDING
					// stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch(status)
					{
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
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
}
