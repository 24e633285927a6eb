/*
 * Drives a screen that lists audio tracks and controls their playback through a bound
 * AudioService. The playlist is either built at once from resource arrays or handed to
 * Audio594625_PlaylistManager, which loads, expands or saves it in the background and reports back
 * through local broadcasts. PlaylistManagerReceiver then adopts the result and passes it to the
 * player through syncServicePlaylist. Buttons, list taps and menus become intents to the player
 * service, and AudioServiceReceiver turns its state, position and title broadcasts back into
 * control updates. onStart binds the service and registers the receivers, and onStop saves the
 * playlist and undoes both, so those updates only arrive between the two calls.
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
 * List taps and context menu creation arrive from PlaylistAdapter through its two listener
 * interfaces, and control button taps through View.OnClickListener; all of them are routed into
 * the methods below.
 */
public class Audio594625 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
  private static boolean firstRun = true;
  /**
   * Static, so one policy object is shared by every instance of this screen; shouldShowAds asks it
   * with the activity and the string "none".
   */
  private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();
  int currentIndex = -1;
  /**
   * Sound request code waiting for a permission outcome (1 ringtone, 2 notification, 3 alarm), or
   * -1 when none. pendingPosition holds the track index it applies to. Every exit path of the
   * permission flow resets both fields to -1.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPosition = -1;
  private Playlist playlist;
  private PlayerType playerMode = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Both tints start as a slightly translucent white and are replaced in onCreate by
   * applyTintColor. tintColor marks the transport controls and active modes, and secondaryTint
   * marks the shuffle and repeat indicators while inactive.
   */
  private int tintColor = 0xdfffffff;
  private int secondaryTint = 0xdfffffff;
  private int accentColor;
  /**
   * serviceBound is true from onServiceConnected until onStop or a disconnect. bindRequested stays
   * true from the bindService call onward, so onStart does not issue a second bind while the first
   * connection is still pending.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * These flags decide which entries onCreateItemContextMenu adds and whether
   * onContextItemSelected acts on them; showShareOption decides whether the options menu keeps its
   * share action.
   */
  private boolean showSetRingtone = true;
  private boolean showSetNotification = true;
  private boolean showSetAlarm = true;
  private boolean showSetShare = true;
  private boolean showShareOption = true;
  /**
   * Phase of the blink: each run of the runnable below shows the elapsed-time label when this is
   * true and hides it when false, then flips the flag, so successive runs alternate between
   * visible and invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created while the activity is built, so it is bound to the UI thread, and runnables posted
   * from task callbacks can safely touch dialogs and views.
   */
  private final Handler uiHandler = new Handler();
  /**
   * The runnable given to Blinker toggles the elapsed-time label; start is called while this
   * playlist is paused, and stop through stopTrackInfoBlink.
   */
  private Blinker blinkController = new Blinker(new Runnable() {
    @Override
    public void run() {
      // setCurrentTimeText looks the label up lazily, so until it has been called the toggle does
      // nothing.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  private AudioService playerService;
  /**
   * Callbacks for the AudioService bind made in onStart or in playTrack.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    // Called when the connection with the service is established
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder carries a reference to the service. The later steps check playerService for
      // null before using it, and updatePlaybackUi checks it itself.
      playerService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      // Refreshes the controls now that duration, position and title can be read; updatePlaybackUi
      // shows the idle state if the service holds another playlist.
      updatePlaybackUi();
      // Restores the paused blink, which AudioServiceReceiver would otherwise start only when a
      // Paused state broadcast arrives.
      if (playerService != null && isPlayingThisPlaylist()) {
        if (playerService.getState() == AudioService.PlaybackState.Paused) {
          if (blinkController != null) {
            blinkController.start();
          }
        }
      }
      // Reconciles the two playlists. A service with no list or an empty list takes this one. If
      // the service already holds the same playlist, the activity and its adapter switch to the
      // service's instance, so both sides share one current index and one order. A service playing
      // a different playlist is left alone.
      if (playlist != null && playerService != null) {
        Playlist servicePlaylist = playerService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          playerService.setPlaylist(playlist);
          // Sets resumePosition to 0 and turns auto resume off, as every hand-over of a playlist
          // in this class does.
          playerService.resumePosition = 0;
          playerService.setAutoResume(false);
        } else if (playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist;
          playerService.resumePosition = 0;
          playerService.setAutoResume(false);
          PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // An explicit AutoPlayTrack from the launching intent takes precedence over
        // pendingAutoPlay. Each request is consumed once, so a later reconnect does not start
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
      // The indicators read the persisted modes, which take precedence over the modes stored in
      // the playlist or the service.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    // Called when the connection with the service disconnects unexpectedly
    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared: playerService keeps its last reference and bindRequested stays
      // true.
      serviceBound = false;
    }
  };
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private ServiceConnection cacheConnection = new ServiceConnection() {
    // Called when the connection with the service is established
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      cacheService.selectFile("audio_cache.dat");
      cacheService.loadAndMerge("Audio594625_cache.dat");
    }

    // Called when the connection with the service disconnects unexpectedly
    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      interstitial = null;
    }
  };
  /**
   * Local broadcasts stay inside the app process. The three receivers are registered in onStart
   * and are unregistered and nulled in onStop.
   */
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * True when the playlist comes through the manager (load or expand) rather than being built
   * directly in onCreate. It is saved across recreation and also decides whether onStop saves and
   * onRestart refreshes the list.
   */
  private boolean playlistExpandable;
  private boolean pendingAutoPlay;
  private boolean retainingInstance;
  protected RecyclerView trackList;
  protected LinearLayoutManager trackLayoutManager;
  private MenuItem refreshMenuItem;
  /**
   * startProgressPending records a refresh spinner that was requested before the refresh menu item
   * existed; onCreateOptionsMenu starts it once the item is found. needRefreshAction decides
   * whether the menu keeps the refresh item at all.
   */
  private boolean startProgressPending;
  private boolean needRefreshAction;
  private TextView titleView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private CacheSyncTask cacheSyncTask;
  private CacheHolder interstitial;
  /**
   * Poll loop for the seek bar. Each run copies the service position into the bar and the elapsed
   * label, then re-posts itself after 1000 ms, but only while the service reports that it is
   * playing. Pausing or stopping therefore ends the loop after one more run.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      // Ends polling once onDestroy has cleared the service.
      if (playerService == null) {
        return;
      }
      if (seekBar != null) {
        int position = playerService.getPosition();
        // A position of -1 means the service has none, so the label shows 0:00.
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        if (playerService.isPlaying()) {
          seekBar.postDelayed(progressRunnable, 1000);
        }
      }
    }
  };
  /**
   * Current title text. It is kept even when the title view is not found, so it can be saved in
   * the instance state and compared with the no_track placeholder.
   */
  private String trackTitleText;
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed by
   * onServiceConnected or by refreshPlaylistView, whichever first has both a service and a
   * playlist.
   */
  private int autoPlayTrack = -1;
  private View trackInfoView;
  /**
   * Contents of the track info dialog (id 2) and its description scroll offset. All of them are
   * saved in onSaveInstanceState, so a recreated activity can fill the same dialog again.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info dialog (id 3) is being prepared, from the menu selection until the fetch
   * finishes or is cancelled. It is saved as a Parcelable; when it is present on restore, onCreate
   * loads the playlist with a maximum age of 0.
   */
  AudioItem pendingItem;
  /**
   * The running info task, kept so that cancelling dialog 3 or onDestroy can cancel it.
   */
  TrackInfoTask currentTask;
  /**
   * URI of the last stream whose info query failed, compared by isNewStatusHtml. It is volatile so
   * that a write from another thread is seen by the thread that reads it next.
   */
  volatile String lastStatusHtml;
  /**
   * True while dialog 2 is meant to be shown. showTrackInfo sets it, the dialog's OK and cancel
   * listeners clear it, and onSaveInstanceState records it.
   */
  boolean showingTrackInfo;

  /**
   * External storage counts as available only in the MEDIA_MOUNTED state, meaning mounted with
   * read and write access; setAsSound refuses to work without it.
   */
  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTitle() {
    return getString(R.string.Audio594625_activity_title);
  }

  @Override
  protected String getActivityType() {
    return "Audio";
  }

  @Override
  protected boolean shouldShowAds() {
    return adPolicy.isAllowed(this, "none");
  }

  @Override
  protected void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * After the base refresh, reloads the banner into the content ad container, the same container
   * onCreate fills.
   */
  @Override
  public void refreshAds() {
    super.refreshAds();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adLayout);
  }

  /**
   * Scrolls the list back to the row stored by saveListPosition, or to row 0 when nothing was
   * saved. This uses the activity's private preferences, which are a different file from getPrefs.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listPosition = prefs.getInt("listIndex", 0);
      if (trackLayoutManager != null) {
        trackLayoutManager.scrollToPosition(listPosition);
      }
    }
  }

  /**
   * Stores the first fully visible row. NO_POSITION (-1, for example when no row is fully visible)
   * is stored as 0, so restoreListPosition always gets a usable index. commit writes
   * synchronously, so the value is on disk before the method returns.
   */
  private void saveListPosition() {
    if (trackLayoutManager == null) {
      return;
    }
    int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
    if (index == RecyclerView.NO_POSITION) {
      index = 0;
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

  /**
   * Named preference file holding REPEAT_MODE and PLAYLIST_MODE, so the chosen modes survive
   * restarts and apply to every playlist this screen builds.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev897117.app1034306.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Returns OFF when the key is absent. A stored string that is not a RepeatMode name makes
   * valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    SharedPreferences prefs = getPrefs();
    return (prefs != null)
        ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  /**
   * The persisted mode wins. The playlist, then the service, then OFF are consulted only when
   * loadRepeatMode returns null, which happens only when no preferences object was obtained.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = loadRepeatMode();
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

  /**
   * Works like loadRepeatMode, with SEQUENTIAL as the default and the same valueOf failure for an
   * unknown name.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    SharedPreferences prefs = getPrefs();
    return (prefs != null)
        ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
        : null;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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
   * From API 23 on, writing system settings needs a grant the user gives on a settings screen, and
   * Settings.System.canWrite reports it. Earlier versions need no such grant, so the method
   * returns true. The sound actions check this before asking for storage permission.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Audio594625_activity_title);
    // Inflates the transport controls into the stub. NO_ID lets the inflated root keep the id from
    // its own layout instead of being given a new one.
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(View.NO_ID);
      View controlsView = controlsStub.inflate();
      if (controlsView == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    // The buttons are cached in fields that updatePlayPauseButtons also fills lazily, so whichever
    // method runs first does the lookup.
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
    // Every transport and indicator button reports to onClick, which dispatches on the view id.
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
    trackList = (RecyclerView) findViewById(R.id.recycler);
    // use this setting to improve performance if you know that changes
    // in content do not change the layout size of the RecyclerView
    trackList.setHasFixedSize(true);
    trackLayoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(trackLayoutManager);
    boolean gettingTrackInfo = false;
    // Restores the state that onSaveInstanceState wrote, using the same keys. A non-null
    // pendingItem means an info fetch was under way, and it changes the playlist load below.
    if (savedInstanceState != null) {
      boolean showTracks = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = showTracks;
      lastStatusHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      gettingTrackInfo = (pendingItem != null);
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      trackTitleText = savedInstanceState.getString("StatusText");
      // Shows the saved title at once; setTrackTitle also caches the title view for later updates.
      if (trackTitleText != null) {
        setTrackTitle(trackTitleText);
      }
      startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent startIntent = getIntent();
    // Launch extras are read only on a fresh start, so a recreation after rotation does not replay
    // the auto-play request.
    if (startIntent != null && savedInstanceState == null) {
      autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
      startIntent.getBooleanExtra("fromNotification", false);
    }
    // pendingAutoPlay always starts false here, so only the AutoPlayTrack extra can start playback
    // at launch.
    pendingAutoPlay = false;
    // When the manager is not already working on this playlist, decide here how to obtain it.
    // Otherwise the running job will broadcast its result to PlaylistManagerReceiver.
    if (!Audio594625_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio594625_track_types,
          R.array.Audio594625_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
      }
      if (playlistExpandable) {
        // Loads from the JSON file with a maximum age of 24 * 60 * 60 * 1000 = 86,400,000 ms. The
        // age is 0 when an info dialog was showing or being fetched before recreation.
        long maxAgeMillis = (!showingTrackInfo && !gettingTrackInfo) ? 24 * 60 * 60 * 1000 : 0;
        loadPlaylist(maxAgeMillis);
      } else {
        // A non-expandable playlist is built synchronously from the four resource arrays, with the
        // persisted modes. Its id string is the same one expandPlaylist uses.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio594625" + "/playlist_" + 14;
        Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Audio594625_track_files,
            R.array.Audio594625_track_titles,
            R.array.Audio594625_track_descriptions,
            R.array.Audio594625_track_types);
        withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
        withTracks.shuffleMode = getShuffleMode();
        withTracks.repeatMode = getRepeatMode();
        withTracks.ownerClassName = getClass().getName();
        playlist = withTracks.build();
        refreshPlaylistView();
      }
    } else {
      // On recreation the saved flags already hold these values, so they are recomputed only on a
      // fresh start.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio594625_track_types,
            R.array.Audio594625_track_files);
      }
      // Brings the refresh spinner back. If the menu does not exist yet, startRefreshProgress
      // records the request instead.
      if (Audio594625_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }
    // Make sure we're changing the volume for music media
    this.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adLayout);
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // 0xffffffff is -1 as a Java int, so this call takes applyTintColor's theme branch and derives
    // the tint from the toolbar theme.
    applyTintColor(0xffffffff);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saving on every pause keeps the stored scroll row current even if the activity is never
    // stopped cleanly.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onRestart() {
    // When returning from the stopped state, an expandable playlist is refreshed according to the
    // manager's last recorded status. EXPANDED starts a new expansion, SAVED starts a reload with
    // the 24-hour maximum age, and any other status leaves the list alone.
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus playlistStatus = Audio594625_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000);
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The key names must match the reads in onCreate.
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastStatusHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The dialog's scroll offset is captured only while the dialog is shown; otherwise the last
    // stored offset is written unchanged.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        int scrollY = scrollView.getScrollY();
        trackInfoScrollY = scrollY;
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

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Always call the superclass so it can restore the view hierarchy
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onStart() {
    super.onStart();
    playerMode = PodcastPreferences.getPlayerType(this);
    // BIND_AUTO_CREATE creates the service if needed, and the result is reported through
    // playerConnection. The START action and PLAYER_TYPE 0 travel in the bind intent.
    if (!serviceBound) {
      if (!bindRequested) {
        bindRequested = true;
        Intent startIntent = new Intent("com.mivorio.dev897117.app1034306.audio.action.START", null, this,
            AudioService.class);
        startIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
        bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
    }
    // Each receiver is created and registered at most once per start, because onStop nulls it
    // after unregistering.
    if (audioReceiver == null) {
      // Player broadcasts: state, now-playing text, position, track change and error, all handled
      // by AudioServiceReceiver.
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
      IntentFilter saveFilter = new IntentFilter("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET");
      saveFilter.addAction("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR");
      saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, saveFilter);
      }
    }
    // Playlist manager results: loaded, not loaded, saved, expanded and error.
    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter(
          "com.mivorio.dev897117.app1034306.Audio594625.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.dev897117.app1034306.Audio594625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev897117.app1034306.Audio594625.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dev897117.app1034306.Audio594625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev897117.app1034306.Audio594625.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }
    // Syncs the controls with the service. Before the first bind completes, playerService is null
    // and the controls show the idle "no track" state.
    updatePlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Persists an expandable playlist unless the manager reports that it is already saving or
    // expanding it.
    if (playlistExpandable) {
      if (!Audio594625_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinds and resets both flags, so the next onStart binds again.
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
    // Cached views are dropped so they are looked up again after a restart. A null seekBar also
    // makes progressRunnable and POSITION_CHANGED skip their updates until updatePlaybackUi finds
    // it again.
    titleView = null;
    seekBar = null;
    stopRefreshProgress();
    stopTrackInfoBlink();
  }

  /**
   * Asks the manager to read the playlist from Audio594625_playlist.json, passing maxAgeMillis
   * through unchanged. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594625.PlaylistManager.action.LOAD", null, this,
        Audio594625_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594625" + "_playlist.json");
    intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * The playlist goes to the manager through its static setCurrentPlaylist holder, not inside the
   * intent, so it must be set before startService.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594625.PlaylistManager.action.SAVE", null, this,
        Audio594625_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594625" + "_playlist.json");
    Audio594625_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Rebuilds the playlist in the manager. The activity supplies only a shell with the id, load
   * mode and persisted modes, plus the resource ids of the four arrays, and asks for the result to
   * be saved to the same JSON file. Completion arrives as PLAYLIST_EXPANDED, or as ERROR with
   * status ERROR_EXPANDING, and either one stops the spinner started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594625.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio594625_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio594625" + "/playlist_" + 14;
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Playlist plist = expander.build();
    Audio594625_PlaylistManager.setCurrentPlaylist(plist);
    intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio594625_track_files);
    intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio594625_track_titles);
    intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio594625_track_descriptions);
    intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio594625_track_types);
    intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594625" + "_playlist.json");
    intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // Keeps the share action on the toolbar when sharing is enabled; otherwise it is removed from
    // the menu.
    if (showShareOption) {
      MenuItem shareAction = menu.findItem(R.id.share);
      if (shareAction != null) {
        shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareAction != null) {
          shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareAction.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // refreshMenuItem is kept so the spinner can be shown on it. A spinner requested before the
    // menu existed is started now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressPending) {
        startRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the current modes each time the menu opens, so changes
    // made with the indicator buttons appear here too.
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu submenu = menuItem.getSubMenu();
      if (submenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int menuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem shuffleItem = submenu.findItem(menuId);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu submenu = menuItem.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // OFF is the default if the switch matches none of its cases.
        int menuId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF:
            menuId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            menuId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuId = R.id.repeat_mode_all;
            break;
        }
        MenuItem repeatItem = submenu.findItem(menuId);
        if (repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      // The repeat entries act only when a playlist exists. The stop entry counts as handled even
      // when no service is bound.
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        break;
      }
      case R.id.stop: {
        if (playerService != null) {
          Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      // Refresh first saves the scroll position, so the rebuilt list can be restored to it, and
      // then rebuilds the playlist through the manager.
      case R.id.refresh: {
        saveListPosition();
        expandPlaylist();
        getEventName();
        getString(R.string.Audio594625_activity_title);
        Analytics.logEvent("Audio", "Refresh", "Audio594625");
        handled = true;
        break;
      }
      case R.id.share: {
        // The share text comes from the service's now-playing text when the service has a track,
        // and otherwise from the current item of the activity's playlist; the no_track placeholder
        // is never shared. For a remote item the URI is appended: now-playing "Song" with URI u
        // gives the listening_to text for "Song", a space, then u.
        String title = "";
        if ((playerService != null) && playerService.hasTrack()) {
          String currentTitle = playerService.getNowPlayingText();
          if ((currentTitle != null) && (currentTitle.length() > 0) && !currentTitle.equals(getString(R.string.no_track))) {
            title = getString(R.string.listening_to, currentTitle);
          }
          AudioItem audioItem = playerService.getCurrentItem();
          if ((audioItem != null) && audioItem.isRemote()) {
            if (title.length() > 0) {
              title += " ";
            }
            title += audioItem.uri;
          }
        } else {
          if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            title = buildListeningText(playlist.getCurrentItem());
          }
        }
        // If nothing could be built, falls back to the name TrackNames gives for currentIndex.
        if (title.length() == 0) {
          title = getString(R.string.listening_to, TrackNames.getName(this, currentIndex));
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, title);
        startActivity(sendIntent);
        handled = true;
        break;
      }
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Builds "title (artist, album, year)", leaving out empty parts, adds the URI for remote items,
   * and wraps the result in the listening_to string. For example, title "Intro", artist "A", no
   * album and year "Y" give "Intro (A, Y)". Without a title, the bare URI is used with no details;
   * with neither, listening_to receives an empty string.
   */
  private String buildListeningText(AudioItem audioItem) {
    String listeningText = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if ((title != null) && (title.length() > 0)) {
        StringBuilder newText = new StringBuilder();
        newText.append(title);
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          newText.append(" (");
          if (hasArtist) {
            newText.append(artist);
            if (hasAlbum) {
              newText.append(", ").append(album);
            }
            if (hasYear) {
              newText.append(", ").append(year);
            }
          } else if (hasAlbum) {
            newText.append(album);
            if (hasYear) {
              newText.append(", ").append(year);
            }
          } else if (hasYear) {
            newText.append(year);
          }
          newText.append(")");
        }
        if (audioItem.isRemote()) {
          if (newText.length() > 0) {
            newText.append(" ");
          }
          newText.append(audioItem.uri);
        }
        listeningText = newText.toString();
      } else {
        title = audioItem.uri;
        if ((title != null) && (title.length() > 0)) {
          listeningText = audioItem.uri;
        }
      }
    }
    listeningText = getString(R.string.listening_to, listeningText);
    return listeningText;
  }

  /**
   * Applies the mode to both the activity's playlist and the service's playlist, persists it, and
   * optionally shows a toast. Switching to SEQUENTIAL only sets the mode; no list is reordered
   * here.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist svcList = (playerService != null) ? playerService.getPlaylist() : null;
    if (svcList != null) {
      svcList.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null) {
          // The service list is shuffled only when hasSameOrder reports that its order differs
          // from the activity list. When there is no activity list, it is always shuffled.
          if (!svcList.hasSameOrder(playlist)) {
            svcList.shuffle();
          }
        } else {
          svcList.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
        prefsEditor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0)) {
      showToast(toastText);
    }
  }

  /**
   * SEQUENTIAL, and any other value, get the plain shuffle icon in the secondary tint. SHUFFLE
   * keeps the current icon and only switches it to the active tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator =
        (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (shuffleMode) {
        case SEQUENTIAL: {
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SHUFFLE: {
          shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Unlike setShuffleMode, this tells the service through its setRepeatMode call rather than by
   * editing the service's playlist; the activity's playlist gets the field set directly.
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
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("REPEAT_MODE", repeatMode.name());
        prefsEditor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0)) {
      showToast(toastText);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator =
        (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      // ONE_TRACK swaps in the repeat-one icon. OFF and ALL_TRACKS share the plain icon and differ
      // only in tint.
      switch (repeatMode) {
        case OFF: {
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK: {
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS: {
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Creates the adapter on the first call; later calls only swap its playlist. The scroll position
   * is then restored.
   */
  private void refreshPlaylistView() {
    if (trackList == null) {
      return;
    }
    if (trackList.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio594625);
      trackList.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    // Auto-play needs both a playlist and a bound service; otherwise the request waits for
    // onServiceConnected.
    if ((playlist == null) || (playerService == null)) {
      return;
    }
    if (autoPlayTrack >= 0) {
      boolean isSourcePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
      // Starts the requested track only if the service is stopped, or is paused on a different
      // playlist, so a paused track of this playlist is not replaced. autoPlayTrack is cleared
      // either way, so a request is dropped while the service is busy.
      if (playerService.isStopped()
          || ((playerService.isPaused()) && !isSourcePlaylist)) {
        playTrack(autoPlayTrack);
      }
      autoPlayTrack = -1;
    } else if (pendingAutoPlay) {
      boolean isSourcePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
      if (playerService.isStopped()
          || ((playerService.isPaused()) && !isSourcePlaylist)) {
        playTrack(0);
      }
    } else {
      return;
    }
    // Both auto-play branches reach this line; the early return above skips it when there was no
    // request.
    pendingAutoPlay = false;
  }

  /**
   * -1 (which also covers 0xffffffff) means the tint is taken from the primary text color of the
   * theme named by the toolbar_theme attribute. If that attribute is 0, the field keeps its
   * earlier value. Any other value is used as given.
   */
  private void applyTintColor(int tintColor) {
    if (tintColor == -1) {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        Context textColor = ThemeUtils.getThemedContext(this, toolbarTheme);
        tintColor = ThemeUtils.getPrimaryTextColor(textColor);
        this.tintColor = tintColor;
      }
    } else {
      this.tintColor = tintColor;
    }
    // secondaryTint starts as the primary tint and is replaced by the theme's secondary text
    // color, with the primary tint passed along as the fallback.
    int secondaryToolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    secondaryTint = this.tintColor;
    if (secondaryToolbarTheme != 0) {
      Context secondaryTextColor = ThemeUtils.getThemedContext(this, secondaryToolbarTheme);
      secondaryTint = ThemeUtils.getSecondaryTextColor(secondaryTextColor, this.tintColor);
    }
    // Play, pause, previous, next and the title and time labels get the primary tint; shuffle and
    // repeat get the secondary tint until their update methods mark an active mode.
    ImageView button = (ImageView) findViewById(R.id.play);
    if (button != null) {
      button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.pause);
    if (button != null) {
      button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.tintColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.tintColor);
    }
    ImageView imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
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
      textView.setTextColor(this.tintColor);
    }
  }

  /**
   * True only when the service and the activity hold the same playlist according to
   * isSamePlaylist. Most controls and both receivers check this before touching the player.
   */
  private boolean isPlayingThisPlaylist() {
    boolean isPlayingThisList =
        (playerService != null) && (playlist != null) &&
        (playlist.isSamePlaylist(playerService.getPlaylist()));
    return isPlayingThisList;
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int viewId = v.getId();
      // Play first hands this playlist to the service, then sends the play action with the
      // playlist's current index (0 when there is no playlist). Without a bound service the tap
      // does nothing.
      if (viewId == R.id.play) {
        if (playerService != null) {
          playerService.setPlaylist(playlist);
          playerService.resumePosition = 0;
          Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
          int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", currentTrack);
          intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getString(R.string.Audio594625_activity_title);
          Analytics.logEvent("Audio", "Play", "Audio594625");
        }
      } else if (viewId == R.id.pause) {
        if (playerService != null) {
          Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.stop) {
        if (playerService != null) {
          Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.prev) {
        // When the service plays this playlist, previous and next go to the service. Otherwise
        // only the highlighted track of the local playlist moves and the list is redrawn, without
        // starting playback.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE based on the persisted mode, and shows a toast
        // with the new state.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          String toastText = getString(R.string.audio_shuffle_is_on);
          setShuffleMode(shuffleMode, toastText);
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          String toastText = getString(R.string.audio_shuffle_is_off);
          setShuffleMode(shuffleMode, toastText);
        }
      } else if (viewId == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each new
        // mode.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF: {
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            String toastText = getString(R.string.repeating_current_song);
            setRepeatMode(repeatMode, toastText);
            break;
          }
          case ONE_TRACK: {
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            String toastText = getString(R.string.repeating_all_songs);
            setRepeatMode(repeatMode, toastText);
            break;
          }
          case ALL_TRACKS: {
            repeatMode = Playlist.RepeatMode.OFF;
            String toastText = getString(R.string.repeat_is_off);
            setRepeatMode(repeatMode, toastText);
            break;
          }
        }
      }
    }
  }

  /**
   * Rebuilds the control bar from the service. When this playlist is active, it enables seeking
   * and fills in duration, position and title. Otherwise it resets everything to the idle "no
   * track" state and redraws the list.
   */
  private void updatePlaybackUi() {
    // Looked up on every call, because onStop clears it.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((playerService != null) && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (playerService.hasTrack()) {
          int maxDuration = playerService.getDuration();
          seekBar.setMax(maxDuration);
          // The title is taken from the service only when no title view is cached, no title is
          // known, or the placeholder is shown, so an error text set by the receiver stays.
          // Clearing titleView, as playTrack does, forces this refresh.
          if ((titleView == null)
              || (trackTitleText == null)
              || trackTitleText.equals(getString(R.string.no_track))) {
            String currentTitle = playerService.getNowPlayingText();
            setTrackTitle(currentTitle);
          }
          int currentPosition = playerService.getPosition();
          String currentPositionString = "0:00";
          // -1 means the position is unknown, shown as 0:00 with the bar at 0.
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            currentPositionString = TimeFormatter.format(currentPosition);
          } else {
            seekBar.setProgress(0);
          }
          setCurrentTimeText(currentPositionString);
          String totalTimeString = "0:00";
          maxDuration = playerService.getDuration();
          if (maxDuration != -1) {
            totalTimeString = TimeFormatter.format(maxDuration);
          }
          setTotalTimeText(totalTimeString);
          // Starts the one-second polling loop.
          if (playerService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // The listener is replaced on every call. Only drags by the user seek, and only while the
        // service plays this playlist; the elapsed label follows the thumb even when no seek is
        // sent.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && (playerService != null)) {
              if (isPlayingThisPlaylist()) {
                playerService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(playerService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTrackInfoBlink();
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * These setters look their views up lazily and cache them. They do nothing if the layout lacks
   * the view.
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

  private void setTrackTitle(String title) {
    trackTitleText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * The pause button is shown only while the service plays this playlist, and exactly one of the
   * two buttons is visible at a time.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    isPlaying = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * A single Toast is reused, so quick repeated toggles replace the text instead of queueing
   * several toasts. A null or empty message shows nothing.
   */
  private void showToast(String message) {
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

  /**
   * Both buttons share one click listener, which tells them apart by its which argument;
   * dismissing with back or by touching outside goes to the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  // Hands the given playlist to the player service, keeping the track it is currently playing selected.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if ((playerService != null) && (newPlaylist != null)) {
      Playlist currentPlaylist = playerService.getPlaylist();
      if (currentPlaylist != null) {
        Playlist.reset();
        // The index is fixed only when the service's list no longer matches the activity's
        // previous playlist; if the service's list is also not the same playlist as the new one,
        // nothing is handed over. Otherwise the service list's current index is kept while it
        // still points at the playing item; if not, the playing item is searched for in the new
        // list, first as an item and then by URI.
        if (!currentPlaylist.matches(playlist)) {
          if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = currentPlaylist.getCurrentIndex();
          if ((index == -1)
              || !AudioItem.areSame(currentPlaylist.getItem(index), playerService.getCurrentItem())) {
            AudioItem playingItem = playerService.getCurrentItem();
            if (playingItem != null) {
              index = newPlaylist.indexOf(playingItem);
              // Example: the service list's index 2 points at a different item than the one
              // playing, and the playing item's URI sits at index 5 of the new list. If indexOf
              // finds no match, indexOfUri returns 5 and the new list's current index becomes 5.
              if (index == -1) {
                index = newPlaylist.indexOfUri(playingItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An invalid index, including -1, leaves the new list's current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The playback state is copied whenever the service had a playlist, whether the index was
        // fixed or not.
        newPlaylist.playbackState = playerService.getState();
      }
      playerService.setPlaylist(newPlaylist);
      playerService.resumePosition = 0;
    }
  }

  /**
   * True only with a cache service, a non-empty name, and an existing file at the path the service
   * gives for that name.
   */
  private boolean hasCachedFile(String fileName) {
    return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
        && new File(cacheService.getFilePath(fileName)).exists();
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
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev897117.app1034306.Audio594625.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced: true when the service has no playlist or
        // holds the same playlist as the activity's old list, so the service can be given the new
        // instance below.
        boolean playlistChanged = (playerService != null)
            && ((playerService.getPlaylist() == null) || playerService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The loaded list is read from the manager's static holder, not from the intent, and then
        // gets the persisted modes.
        Playlist loadedPlaylist = Audio594625_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Writes the adopted list, now with its modes and synced index, back to the file.
          savePlaylist();
          if (playlistChanged) {
            playerService.setPlaylist(playlist);
            playerService.resumePosition = 0;
          }
          updatePlaybackUi();
          if ((playerService != null) && isPlayingThisPlaylist()) {
            if (playerService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkController != null) {
                blinkController.start();
              }
            }
          }
        }
      } else if ("com.mivorio.dev897117.app1034306.Audio594625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // There is no usable saved copy, so the list is rebuilt from resources; expandPlaylist
        // also starts the spinner.
        expandPlaylist();
      } else if ("com.mivorio.dev897117.app1034306.Audio594625.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // The same adoption as for a load, with no save call here, because the expansion request
        // already asked the manager to save. The spinner stops whether or not a playlist arrived.
        boolean playlistChanged = (playerService != null)
            && ((playerService.getPlaylist() == null) || playerService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio594625_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (playlistChanged) {
            playerService.setPlaylist(playlist);
            playerService.resumePosition = 0;
          }
        }
        stopRefreshProgress();
      } else if (!"com.mivorio.dev897117.app1034306.Audio594625.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev897117.app1034306.Audio594625.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only the ERROR_EXPANDING status stops the spinner; other statuses are ignored. A status
        // name that is not a PlaylistStatus makes valueOf throw.
        String statusString = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service plays this playlist, so playback started from
      // another list does not change these controls.
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.STATE");
        intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
        // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
        AudioService.PlaybackState state =
            AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
          case Stopped:
            // Stopped resets the position and buttons and blanks the title, unless the placeholder
            // is already shown.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopTrackInfoBlink();
            if ((trackTitleText != null)
                && !trackTitleText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // Preparing already shows the pause button, takes the title from the service and resets
          // the elapsed time to 0:00.
          case Preparing:
            if (playerService != null) {
              String title = playerService.getNowPlayingText();
              setTrackTitle(title);
            }
            updatePlayPauseButtons(true);
            stopTrackInfoBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // Playing does a full refresh, which also sets the duration and starts the one-second
          // poll.
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopTrackInfoBlink();
            break;
          // Paused shows the play button and starts the blink; the poll ends by itself because
          // progressRunnable re-posts only while playing.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkController != null) {
              blinkController.start();
            }
            break;
          default:
            break;
        }
        // The list is redrawn after every state change, so the rows follow the player.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED".equals(action)) {
        // The position defaults to 0 when the extra is missing. The update is skipped while the
        // seek bar is not looked up.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          String positionString = TimeFormatter.format(position);
          setCurrentTimeText(positionString);
        }
      } else if ("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String title = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the placeholder. While the player is stopped, new text blanks the
        // title instead, unless the placeholder is shown, matching the Stopped case above.
        if ((title == null) || (title.length() == 0)) {
          title = getString(R.string.no_track);
        } else if ((playerService != null)
            && (playerService.getState() == AudioService.PlaybackState.Stopped)
            && (trackTitleText != null)
            && !trackTitleText.equals(getString(R.string.no_track))) {
          title = "";
        }
        setTrackTitle(title);
      } else if ("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev897117.app1034306.broadcast.ERROR".equals(action)) {
        // The error text replaces the title, and updatePlaybackUi keeps it because it is neither
        // null nor the placeholder.
        String errorMessage = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as a row that is no longer bound, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getString(R.string.Audio594625_activity_title);
    Analytics.logEvent("Audio", "Play", "Audio594625");
  }

  /**
   * Selects the track, then plays it through the service with the current playlist. Nothing is
   * sent when the adapter has no item at the position or when no service reference exists.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
    AudioItem audioItem = null;
    if (adapter != null) {
      audioItem = (AudioItem) adapter.getItem(position);
    }
    if (audioItem != null) {
      if (playerService != null) {
        playerService.setPlaylist(playlist);
        playerService.resumePosition = 0;
        playerService.setAutoResume(false);
        Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
        intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", position);
        startService(intent);
        // Clearing titleView makes updatePlaybackUi fetch the title from the service again.
        titleView = null;
        // If the connection has dropped, this rebinds with the same play intent, and the refresh
        // waits for onServiceConnected.
        if (!serviceBound) {
          bindRequested = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updatePlaybackUi();
        }
      }
    }
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    // The group id of each entry names the action and its item id is the track position, which
    // onContextItemSelected decodes. Invalid positions get no entries.
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          menu.setHeaderTitle(audioItem.title);
          // Track info is offered only when the position has an item; the ringtone entry also
          // needs a phone device.
          menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (showSetRingtone && isPhoneDevice()) {
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showSetNotification) {
          menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showSetAlarm) {
          menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showSetShare) {
          menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  /**
   * A missing TelephonyManager counts as a phone; otherwise the device is a phone unless its phone
   * type is PHONE_TYPE_NONE.
   */
  private boolean isPhoneDevice() {
    boolean isPhone = false;
    TelephonyManager telManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telManager != null) {
      isPhone = (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    } else {
      isPhone = true;
    }
    return isPhone;
  }

  /**
   * The item id is the track position. An id of -1 marks an item not added by onCreateItemContextMenu.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    Intent intent = null;
    switch (groupId) {
      // Stores the item and opens progress dialog 3, whose onPrepareDialog starts the fetch.
      case 6: // track info
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            pendingItem = audioItem;
            showDialog(3);
          }
        }
        break;
      // For the three sound actions, the write-settings grant comes first. Once it is given,
      // immediately or via the settings screen and onActivityResult, the storage permission step
      // follows, and then setAsSound.
      case 1: // ringtone
        if (showSetRingtone) {
          if (canWriteSettings()) {
            requestStoragePermission(1, position);
          } else {
            requestSettingsPermission(1, position);
          }
        }
        break;
      case 2: // notification sound
        if (showSetNotification) {
          if (canWriteSettings()) {
            requestStoragePermission(2, position);
          } else {
            requestSettingsPermission(2, position);
          }
        }
        break;
      case 3: // alarm sound
        if (showSetAlarm) {
          if (canWriteSettings()) {
            requestStoragePermission(3, position);
          } else {
            requestSettingsPermission(3, position);
          }
        }
        break;
      case 4: // share
        if (showSetShare) {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String shareText = buildListeningText(audioItem);
              // Falls back to the TrackNames name for currentIndex if no text was built.
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                    TrackNames.getName(this, currentIndex));
              }
              intent = new Intent();
              intent.setAction(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case 11: { // download and play
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Separate request codes from IdGenerator keep these PendingIntents distinct from
            // other pending intents to the same service with different extras.
            int requestCode = IdGenerator.next();
            Playlist pl = playlist;
            String trackTitle = audioItem.title;
            // The play intent carries the track index, the playlist id, the manager prefix, the
            // title when known, and a PendingIntent that reloads the playlist file. It is wrapped
            // as the autoplay PendingIntent given to the download.
            Intent startIntent = new Intent("com.mivorio.dev897117.app1034306.audio.action.PLAY", null, this,
                AudioService.class);
            startIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", position);
            startIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
            if (pl != null) {
              startIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_ID", pl.id);
            }
            startIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_MANAGER_PREFIX",
                Audio594625_PlaylistManager.getPrefix());
            if ((trackTitle != null) && !trackTitle.isEmpty()) {
              startIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TITLE", trackTitle);
            }
            Intent loadIntent =
                Audio594625_PlaylistManager.createLoadIntent(this, "Audio594625" + "_playlist.json");
            startIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
                startIntent, 0);
            if (autoPlayIntent != null) {
              // Uses the cache service directly when a reference exists; otherwise sends an
              // equivalent DOWNLOAD intent carrying the autoplay PendingIntent.
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
              } else {
                intent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI",
                    audioItem.uri);
                intent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT",
                    autoPlayIntent);
                startService(intent);
              }
              getEventName();
              getString(R.string.Audio594625_activity_title);
              Analytics.logEvent("Audio", "Play", "Audio594625");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      // Downloads without playing, with the same fallback to an intent when there is no cache
      // service reference. Live streams and items that cannot be downloaded are skipped.
      case 12: { // download
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (cacheService == null) {
              intent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI",
                  audioItem.uri);
              intent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", false);
              startService(intent);
            } else {
              cacheService.downloadFile(audioItem.uri);
            }
          }
        }
        break;
      }
      // Cancelling needs a cache service reference; without one the selection does nothing.
      case 13: { // cancel download
        if ((playlist != null) && (cacheService != null)) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      }
      case 14:
      case 15: { // play
        playTrack(position);
        getEventName();
        getString(R.string.Audio594625_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio594625");
        break;
      }
      // Pause and stop act only on the selected track of the playlist the service holds.
      case 16: { // pause
        if ((playerService != null) && (playlist != null)
            && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          playerService.resumePosition = 0;
          playerService.setAutoResume(false);
          intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
          startService(intent);
        }
        break;
      }
      case 17: { // stop
        if ((playerService != null) && (playlist != null)
            && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          playerService.resumePosition = 0;
          playerService.setAutoResume(false);
          intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
          startService(intent);
        }
        break;
      }
      // For the current track of the active playlist, restart seeks to 0 and resets the cached
      // progress. For any other track only the stored progress is reset, which needs the cache
      // service. The list is redrawn only when something changed.
      case 18: { // restart from the beginning
        if ((playerService != null) && (playlist != null)) {
          boolean updateAdapter = false;
          if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            playerService.resumePosition = 0;
            playerService.setAutoResume(false);
            playerService.seekTo(0);
            if (cacheService != null) {
              cacheService.setItemProgress(playlist.getUri(position), 0);
            }
            updateAdapter = true;
          } else if (cacheService != null) {
            cacheService.setItemProgress(playlist.getUri(position), 0);
            updateAdapter = true;
          }
          if (updateAdapter) {
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case 19: { // delete
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (cacheService == null) {
              intent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI",
                  audioItem.uri);
              startService(intent);
            } else {
              cacheService.deleteItem(audioItem.uri);
            }
          }
        }
        break;
      }
      // Group ids not handled here fall back to the base class.
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Remembers the request, then offers to open the system write-settings screen for this package;
   * its result comes back to onActivityResult with request code 50. The negative button, any other
   * button, or a cancel clears the pending request.
   */
  private void requestSettingsPermission(int requestCode, int item) {
    pendingPermissionRequest = requestCode;
    pendingPosition = item;
    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev897117.app1034306"));
            startActivityForResult(intent, 50);
            break;
          }
          default:
          case DialogInterface.BUTTON_NEGATIVE: {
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

  /**
   * requestCode is also the permission request code, so onRequestPermissionsResult can map 1, 2
   * and 3 back to the sound kind.
   */
  private void requestStoragePermission(int requestCode, int item) {
    pendingPermissionRequest = requestCode;
    pendingPosition = item;
    int result = ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (result != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // The rationale dialog explains the storage request first; only its positive button asks
        // the system.
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                // pendingPermissionRequest is read when the button is clicked, so it must still
                // hold requestCode at that moment.
                ActivityCompat.requestPermissions(Audio594625.this, new String[] {
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, pendingPermissionRequest);
                break;
              }
              default:
              case DialogInterface.BUTTON_NEGATIVE: {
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
        return;
      } else {
        // Asks without a rationale; the answer comes to onRequestPermissionsResult under
        // requestCode.
        ActivityCompat.requestPermissions(this, new String[] {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, requestCode);
      }
    } else {
      // Permission is already granted, so the sound is set at once, mapping 1 to ringtone, 2 to
      // notification and 3 to alarm, and the pending request is cleared.
      switch (requestCode) {
        case 1:
          setAsSound(item, RingtoneManager.TYPE_RINGTONE); break;
        case 2:
          setAsSound(item, RingtoneManager.TYPE_NOTIFICATION); break;
        case 3:
          setAsSound(item, RingtoneManager.TYPE_ALARM); break;
      }
      pendingPermissionRequest = -1;
      pendingPosition = -1;
    }
  }

  /**
   * Checks in order: storage mounted, playlist present, a valid index with an item, not a live
   * stream, and a phone device for ringtones. Each failure shows its own toast. The work is done
   * by SetRingtoneService, which receives the item, the playlist folder and the RingtoneManager
   * type.
   */
  private void setAsSound(int item, int type) {
    AudioItem audioItem = null;
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        if (playlist.isValidIndex(item)) {
          audioItem = playlist.getItem(item);
        }
        if (audioItem != null) {
          if (!audioItem.type.isLiveStream()) {
            if (!isPhoneDevice() && (type == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types used here have names; any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    int textResId = -1;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        textResId = R.string.ringtone; break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        textResId = R.string.notification_sound; break;
      }
      case RingtoneManager.TYPE_ALARM: {
        textResId = R.string.alarm_sound; break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
      }
    }
    String name = getString(textResId);
    return name;
  }

  /**
   * Dialog 2 is filled from the stored track info fields, and dialog 3 starts fetching info for
   * pendingItem each time it is prepared.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // Filled only while showingTrackInfo is set and onCreateDialog has inflated the view.
      if (showingTrackInfo && (trackInfoView != null)) {
        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (title != null) {
          String titleText = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
              ? trackInfoTitle
              : getString(R.string.track_has_no_title);
          title.setText(titleText);
        }
        // Each optional section (artist, album, year, stream status, description) has a heading, a
        // separator line and a text view, and all three are hidden when the value is null or
        // empty.
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView data = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (data != null) {
            data.setText(trackInfoArtist);
            data.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (data != null) {
            data.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        data = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (data != null) {
            data.setText(trackInfoAlbum);
            data.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (data != null) {
            data.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        data = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (data != null) {
            data.setText(trackInfoYear);
            data.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (data != null) {
            data.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        data = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (data != null) {
            data.setText(trackInfoShoutcast);
            data.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (data != null) {
            data.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        data = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (data != null) {
            data.setText(trackInfoDescription);
            data.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the new text has been laid out. It restores
            // the offset saved in onSaveInstanceState, or 0 for a freshly filled dialog.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
          if (data != null) {
            data.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      final AudioItem item = pendingItem;
      if (item != null) {
        // Live streams are queried only when their URI differs from lastStatusHtml. A URI that
        // failed last time shows the item's own title and description at once, with the empty
        // result.
        if (item.type.isLiveStream()) {
          if (isNewStatusHtml(item.uri)) {
            pendingItem = item;
            StreamInfoTask.ItemListener callback = new StreamInfoTask.ItemListener() {
              @Override
              public void onLoaded(TrackInfo2 result) {
                showTrackInfo(item, result, null);
              }

              @Override
              public void onError(String errorMessage, int code) {
                // A failed URI is remembered, so the same stream is not queried again on the next
                // request. onLoaded(null) follows and shows the empty result.
                lastStatusHtml = item.uri;
              }
            };
            StreamInfoTask infoTask = new StreamInfoTask(callback);
            currentTask = infoTask;
            infoTask.execute(item.uri);
          } else {
            showTrackInfo(item, TrackInfo2.empty(), null);
          }
        } else {
          pendingItem = item;
          TrackInfoListener callback = new TrackInfoListener() {
            // The dialog gets the title and description from the item, and the artist, album and
            // year from the tags. No tags at all is the error case.
            @Override
            public void onTrackInfo(TrackInfo result) {
              if (result == null) {
                onError(null);
              } else {
                showTrackInfo(item, null, result);
              }
            }

            public void onError(String errorMessage) {
              currentTask = null;
              pendingItem = null;
              if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);
                  }
                });
              }
            }
          };
          // Asset tracks are read through a file descriptor opened from the app's assets under the
          // playlist folder; other tracks are read from their URI by MetadataLoader.
          if (item.isAsset()) {
            AssetInfoTask infoTask = new AssetInfoTask(callback);
            currentTask = infoTask;
            try {
              String path = item.uri;
              // Path example: folder "clips" and URI "a.mp3" give "clips/a.mp3". An empty folder
              // leaves the URI unchanged, and without a playlist the folder is "Audio594625".
              String clipFolder = (playlist != null) ? playlist.folder : "Audio594625";
              if ((clipFolder != null) && !"".equals(clipFolder)) {
                path = clipFolder + "/" + path;
              }
              AssetFileDescriptor afd = getAssets().openFd(path);
              infoTask.execute(afd);
            } catch (IOException e) {
              e.printStackTrace();
              currentTask = null;
              pendingItem = null;
              if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);
                    showToast(item.uri);
                  }
                });
              }
            }
          } else {
            MetadataLoader infoTask = new MetadataLoader(callback);
            currentTask = infoTask;
            infoTask.execute(item.uri);
          }
        }
      } else {
        // With nothing to fetch, the progress dialog is closed through the handler, so the removal
        // runs after the current prepare call returns.
        if (uiHandler != null) {
          uiHandler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
            }
          });
        }
      }
    }
  }

  /**
   * Clears the fetch state, then on the UI thread closes the progress dialog, copies the item and
   * result fields into the dialog fields, and shows dialog 2. Stream callers pass loadResult with
   * null tags, and file callers pass null with their tags.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 loadResult, final TrackInfo tags) {
    currentTask = null;
    pendingItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          String shout = "";
          // An empty result is recognised only as null or the TrackInfo2.empty() instance itself,
          // since the comparison is by reference.
          if ((loadResult == null) || (loadResult == TrackInfo2.empty())) {
            trackInfoTitle = item.title;
          } else {
            // Uses the platform line separator, so the blank line between item title and song
            // title is two separators.
            String eol = System.getProperty("line.separator");
            if (loadResult.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + eol + eol + loadResult.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // The status text reads online when status is non-zero and offline otherwise, followed
            // by lines for current and unique listeners, peak, maximum and bitrate.
            String serverStatus = getString((loadResult.status != 0)
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline);
            StringBuilder builder = new StringBuilder();
            builder.append(serverStatus).append(eol)
                .append(getString(R.string.metadata_current_listeners,
                    loadResult.currentListeners, loadResult.uniqueListeners)).append(eol)
                .append(getString(R.string.metadata_peak_listeners,
                    loadResult.peakListeners)).append(eol)
                .append(getString(R.string.metadata_max_listeners,
                    loadResult.maxListeners)).append(eol)
                .append(getString(R.string.metadata_bitrate,
                    loadResult.bitrate));
            shout = builder.toString();
          }
          trackInfoShoutcast = shout;
          trackInfoArtist = (tags != null) ? tags.artist : "";
          trackInfoAlbum = (tags != null) ? tags.album : "";
          trackInfoYear = (tags != null) ? tags.year : "";
          trackInfoDescription = item.description;
          // A freshly filled dialog starts at the top of its scroll view.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewStatusHtml(item.uri);
        }
      });
    }
  }

  /**
   * True when the URI differs from the last failed one; null never counts as new. For example,
   * while lastStatusHtml is still null, any non-null URI is new.
   */
  private boolean isNewStatusHtml(String status) {
    if (status == null) {
      return false;
    }
    boolean newStatus = !status.equals(lastStatusHtml);
    return newStatus;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Back from the write-settings screen: if the grant is now present and a request is pending,
    // the storage step continues for the same sound and track; otherwise the request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingPermissionRequest != -1) && (pendingPosition != -1)) {
          requestStoragePermission(pendingPermissionRequest, pendingPosition);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    // Maps the request code back to the sound kind and sets the sound only if the first result is
    // a grant. The pending request is cleared afterwards in every case, including a denial.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionRequest = -1;
    pendingPosition = -1;
  }

  /**
   * Managed dialogs are created once per id and reused until removeDialog discards them, after
   * which this method runs again for the next showDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2: {
        // The inflated view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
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
      }
      case 3: {
        ProgressDialog gettingInfoDialog = new ProgressDialog(this);
        dialog = gettingInfoDialog;
        gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
        gettingInfoDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running fetch and removes the dialog, so the
        // next fetch gets a fresh one.
        gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (currentTask != null) {
              currentTask.cancel(true);
              currentTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }

  @Override
  public void onDestroy() {
    // Cancels any fetch and drops references; with playerService null, progressRunnable also stops
    // on its next run.
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingItem = null;
    playerService = null;
    super.onDestroy();
  }

  /**
   * Shows the spinner by expanding the refresh item's action view. Without the item, the request
   * is recorded for onCreateOptionsMenu.
   */
  private void startRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }
    startProgressPending = (refreshMenuItem == null);
  }

  private void stopRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressPending = false;
  }

  /**
   * Does nothing before the label has been looked up. After stopping, the label is made visible,
   * because the blink may have left it hidden.
   */
  private void stopTrackInfoBlink() {
    if (blinkController == null) {
      return;
    }
    if (currentTimeView == null) {
      return;
    }
    blinkController.stop();
    currentTimeView.setVisibility(View.VISIBLE);
  }

  @Override
  protected void applyColors(int backgroundColor, int textColor) {
    // A background of -1 keeps the current bar color. textColor goes to applyTintColor, where -1
    // again means the toolbar theme color.
    if (backgroundColor != -1) {
      accentColor = backgroundColor;
      LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
      if (bar != null) {
        bar.setBackgroundColor(accentColor);
      }
    }
    applyTintColor(textColor);
  }

  /**
   * Background pass over the playlist that brings the cache service's records in line with the
   * files on disk and with what the player is doing, then redraws the list if anything changed. It
   * reads playlist, cacheService and playerService through the activity field.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
    Audio594625 activity;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Boolean doInBackground(Object... args) {
      Playlist playlist = activity.playlist;
      boolean needsRefresh = false;
      // Without a playlist and a cache service there is nothing to reconcile, and false is
      // returned.
      if ((playlist == null) || (activity.cacheService == null)) {
        if (activity.playlist != null) {
          AudioCacheService cacheService = activity.cacheService;
        }
        return needsRefresh;
      }
      boolean markInCache = CachePreferences.isCacheEnabled();
      boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
      // Without a player: pinned items keep their flag only if cache marking is on and the file
      // exists, and otherwise the flag is cleared. Unpinned downloaded items get the flag when the
      // file exists and otherwise fall back to NONE. Items in any other state are skipped. Each
      // loop stops early once the task is cancelled.
      if (activity.playerService == null) {
        int count = activity.playlist.size();
        for (int i = 0; (i < count) && !isCancelled(); i++) {
          AudioItem audioItem = activity.playlist.getItem(i);
          if (audioItem == null) {
            continue;
          }
          String uri = audioItem.uri;
          if (activity.cacheService.isInCache(uri)) {
            CacheItem cacheItem = activity.cacheService.getItem(uri);
            if (cacheItem.pinned) {
              if (markInCache && activity.hasCachedFile(cacheItem.fileName)) {
                continue;
              }
              activity.cacheService.setItemFlag(uri, false);
            } else {
              if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                continue;
              }
              if (markInCache && activity.hasCachedFile(cacheItem.fileName)) {
                activity.cacheService.setItemFlag(uri, true);
              } else {
                activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
              }
            }
            needsRefresh = true;
          }
        }
      } else {
        // With a player: the same file checks, plus queued items are downloaded when auto download
        // is on. Items still marked PLAYING or STREAMING that are not the current track of the
        // active playlist become STOPPED.
        boolean sameList = activity.playlist.isSamePlaylist(
            activity.playerService.getPlaylist());
        // When the service plays another list, items are compared with AudioItem.empty(), and the
        // final update below needs sameList anyway.
        AudioItem playingItem = (sameList) ? activity.playerService.getCurrentItem() :
            AudioItem.empty();
        int count = activity.playlist.size();
        for (int i = 0; (i < count) && !isCancelled(); i++) {
          AudioItem audioItem = activity.playlist.getItem(i);
          if (audioItem == null) {
            continue;
          }
          String uri = audioItem.uri;
          boolean isPlayingItem = audioItem.isSameItem(playingItem);
          if (activity.cacheService.isInCache(uri)) {
            CacheItem cacheItem = activity.cacheService.getItem(uri);
            if (cacheItem.pinned) {
              boolean exists = markInCache && activity.hasCachedFile(cacheItem.fileName);
              if (!exists) {
                activity.cacheService.setItemFlag(uri, false);
                needsRefresh = true;
              }
            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
              boolean exists = markInCache && activity.hasCachedFile(cacheItem.fileName);
              if (exists) {
                activity.cacheService.setItemFlag(uri, true);
              } else {
                activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
              }
              needsRefresh = true;
            }
            CacheItem.CacheState cacheState = cacheItem.state;
            if (downloadQueued && (cacheState == CacheItem.CacheState.QUEUED)) {
              if (audioItem.isDownloadable()) {
                if (!audioItem.type.isLiveStream()) {
                  activity.cacheService.downloadFile(audioItem.uri);
                }
              }
            } else if ((cacheState == CacheItem.CacheState.PLAYING)
                || (cacheState == CacheItem.CacheState.STREAMING)) {
              if (!sameList || !isPlayingItem) {
                activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                needsRefresh = true;
              }
            }
          }
          // The current track's state follows the player: STREAMING or PLAYING while playing,
          // PAUSED while paused. When the player is in neither state, the cached state is left as
          // it is.
          if (sameList && isPlayingItem) {
            CacheItem.CacheState playingState = null;
            if (activity.playerService.isPlaying()) {
              if (activity.playerService.isStreaming()) {
                playingState = CacheItem.CacheState.STREAMING;
              } else {
                playingState = CacheItem.CacheState.PLAYING;
              }
            } else if (activity.playerService.isPaused()) {
              playingState = CacheItem.CacheState.PAUSED;
            } else {
              continue;
            }
            activity.cacheService.setItemState(uri, playingState);
            needsRefresh = true;
          }
        }
      }
      return needsRefresh;
    }

    @Override
    protected void onPostExecute(Boolean refresh) {
      // A cancelled pass leaves the list as it is.
      if (isCancelled()) {
        return;
      }
      if (refresh && (activity.trackList != null)) {
        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
