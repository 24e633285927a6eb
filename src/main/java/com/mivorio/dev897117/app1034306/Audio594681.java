/*
 * Playlist screen for one audio collection: it lists the tracks in a RecyclerView, drives a bound
 * AudioService through action intents, and follows its state through local broadcasts. A fixed
 * playlist is built from resource arrays in onCreate. An expandable one is loaded or expanded by
 * Audio594681_PlaylistManager and arrives through PlaylistManagerReceiver, which hands it to the
 * service with syncServicePlaylist. onStart binds and registers the receivers, and onStop saves,
 * unbinds and unregisters, so broadcasts are handled only in between. Track info passes from
 * dialog 3 through a background lookup to dialog 2, and ringtone actions pass permission checks
 * before SetRingtoneService starts.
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

import java.io.IOException;

/**
 * The activity itself is the click listener for every control button, and refreshAdapter passes it
 * three times to the PlaylistAdapter constructor.
 */
public class Audio594681 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
  /**
   * These ids are used with showDialog and must match the cases in onCreateDialog and
   * onPrepareDialog.
   */
  private static final int CACHE_DIALOG_TRACK_INFO = 2;
  private static final int CACHE_DIALOG_TRACK_LOAD = 3;

  /**
   * These are menu group ids. In context menus the item id carries the playlist position.
   */
  private static final int CONTEXT_GROUP_RINGTONE = 1;
  private static final int CONTEXT_GROUP_NOTIFICATION = 2;
  private static final int CONTEXT_GROUP_ALARM = 3;
  private static final int CONTEXT_GROUP_SHARE = 4;
  private static final int CONTEXT_GROUP_TRACK_INFO = 6;
  private static final int CONTEXT_GROUP_DOWNLOAD = 11;
  private static final int CONTEXT_GROUP_DOWNLOAD_ONLY = 12;
  private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_GROUP_RESTART = 14;
  private static final int CONTEXT_GROUP_PLAY = 15;
  private static final int CONTEXT_GROUP_PAUSE = 16;
  private static final int CONTEXT_GROUP_STOP = 17;
  private static final int CONTEXT_GROUP_RETURN_TO_START = 18;
  private static final int CONTEXT_GROUP_DELETE = 19;

  /**
   * These are also the permission request codes and the values of pendingPermissionType.
   */
  private static final int REQUEST_CODE_SET_RINGTONE = 1;
  private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
  private static final int REQUEST_CODE_SET_ALARM = 3;
  /**
   * Request code for the system write-settings screen, checked in onActivityResult. This class
   * never uses it for a runtime permission request; those use the three codes above.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

  private static boolean sFirstRun = true;
  /**
   * Static, so every instance of this activity asks the same AdPolicy; shouldShowAds passes it
   * this activity and the string none.
   */
  private static MivorioActivity.AdPolicy sSharedHelper = new MivorioActivity.AdPolicy();
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private SeekBar seekBar;
  /**
   * Only the share fallbacks read this, passing it to TrackNames.getName to name the track when no
   * text could be built.
   */
  int currentTrackIndex = -1;
  /**
   * Vertical offset of the track-info scroll view. onSaveInstanceState captures it from the live
   * view, onCreate restores it, and onPrepareDialog applies it after layout; new info resets it to
   * 0.
   */
  int trackInfoScrollY;
  /**
   * Uri of a stream whose info request is to be skipped, compared by isNewHtml and kept across
   * recreation under LastBad7Html. volatile makes a write from any thread visible to the thread
   * that reads it.
   */
  volatile String lastBadHtml;
  /**
   * True from showTrackInfo until the info dialog is closed with OK or cancelled. It is saved in
   * the instance state, makes onPrepareDialog fill the views, and makes onCreate load the playlist
   * with max age 0.
   */
  boolean showingTrackInfo;
  /**
   * This field and the next five hold the text shown in the info dialog. They are filled before
   * dialog 2 is shown and saved in the instance state, so a recreated dialog shows the same text
   * without a new lookup.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. It is set from the context menu before dialog 3 shows and
   * cleared when the lookup ends or is cancelled. It is saved as GettingTrackInfo so that a
   * recreated dialog 3 starts the lookup again.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Running lookup task for pendingTrackInfoItem, or null; kept so the progress dialog's cancel
   * listener and onDestroy can cancel it.
   */
  TrackInfoTask metadataTask;
  /**
   * Last text given to setTrackTitleText, saved as StatusText. updateControls and the service
   * receiver compare it with the no_track string to decide whether a title may be overwritten or
   * blanked.
   */
  private String trackTitleText;
  /**
   * Refresh action from the options menu. It is null before the menu is created and whenever the
   * refresh item has been removed; the progress calls then only record their request.
   */
  private MenuItem refreshMenuItem;
  // Action bar
  private boolean progressWhenReady;
  /**
   * True for expandable playlists; onCreateOptionsMenu keeps the refresh item only when this is
   * set. Saved as NeedRefreshAction.
   */
  private boolean needRefresh;
  /**
   * The list the adapter shows. onServiceConnected may swap it for the service's own instance and
   * PlaylistManagerReceiver for the manager's shared list, so code should not keep an older
   * reference to it.
   */
  private Playlist playlist;
  /**
   * Both time labels are looked up lazily by their setters and then stay cached for the activity's
   * lifetime.
   */
  private TextView totalTimeView;
  private TextView currentTimeView;
  // Receivers
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Local broadcasts only: receivers registered here see intents sent within this app process,
   * delivered on the main thread.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Content view of the info dialog, replaced each time onCreateDialog builds dialog 2 and null
   * until then.
   */
  private View trackInfoView;
  /**
   * Background colour from the last applyColors call whose first argument was not -1.
   */
  private int backgroundColor;
  /**
   * -1 means no ringtone request is pending.
   */
  private int pendingPermissionType = -1;
  /**
   * Playlist position that the pending ringtone request applies to; it is always cleared together
   * with pendingPermissionType.
   */
  private int pendingPermissionTrack = -1;
  private PlayerType streamType = PlayerType.STREAM;
  /**
   * Single reusable toast, created on first use by showToast.
   */
  private Toast toast = null;
  /**
   * Whether the track arrays describe a playlist the manager must expand. It is computed in
   * onCreate on a fresh start and restored from PlaylistIsExpandable otherwise. onStop and
   * onRestart act only when it is true.
   */
  private boolean playlistExpandable;
  /**
   * Colours applied to the control icons. applyThemeColors sets both, except that iconColor keeps
   * this starting value when no colour is passed and the toolbar theme does not resolve.
   */
  private int iconColor = -536870913;
  private int accentColor = -536870913;
  private boolean inConfigChange;
  /**
   * serviceBound is set once the connection arrives, and bindRequested as soon as bindService is
   * called, so onStart does not bind a second time while a connection is still pending.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * These four flags gate both the context-menu entries and their handlers; a disabled action is
   * neither offered nor carried out.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  /**
   * Controls only the options-menu share item; the context-menu share is gated by shareAllowed.
   */
  private boolean shareMenuVisible = true;
  private boolean titleBlinkVisible = false;
  /**
   * Created with the activity, so posted runnables run on the activity's thread; showTrackInfo and
   * the lookup fallbacks post through it.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * -1 means no track was requested to auto-play.
   */
  private int autoPlayTrack = -1;
  /**
   * Request to play the first track once both a playlist and the service are present. onCreate
   * clears it, and refreshAdapter and onServiceConnected clear it once they have handled it.
   */
  private boolean autoPlayPending;
  /**
   * Set in onServiceConnected and set to null in onDestroy. A disconnect leaves the reference in
   * place, so serviceBound and a non-null audioService do not always agree.
   */
  private AudioService audioService;
  // Audio Cache
  private AudioCacheService audioCacheService;
  /**
   * Connection shared by the binds in onStart and playTrack and released by unbindService in
   * onStop.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // Every use of audioService below, including the one inside updateControls, checks it for
      // null before calling the service.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      // Controls are refreshed before the playlists are reconciled, so this first update compares
      // the service with the activity's own list.
      updateControls();
      // A service that is already paused on this playlist restarts the time blink, which onStop
      // had switched off.
      if (audioService != null && isPlayingThisPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (titleBlinker != null) {
            titleBlinker.start();
          }
        }
      }
      // When the service holds a different, unrelated playlist, neither list changes here. Only
      // the auto-play below can then replace the service's list, through playTrack.
      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        // The service has nothing queued, so it is given our list with the queue rewound and no
        // pending resume.
        if (serviceList == null || serviceList.size() == 0) {
          // The playlist is not loaded, so use ours
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setAutoResume(false);
        }
        else if (playlist.isSamePlaylist(serviceList)) {
          // Queue should reference the same items as the service
          playlist = serviceList;
          audioService.resumePosition = 0;
          audioService.setAutoResume(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(serviceList);
          }
        }

        // Auto play track
        if (autoPlayTrack >= 0) {
          // An explicit track from the launch intent is played before autoPlayPending is
          // considered. Both requests are cleared afterwards so a later reconnect does not start
          // playback again.
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // The icons are refreshed here because getShuffleMode and getRepeatMode can fall back to the
      // service's modes, which become available only once it is bound.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      // Only the flag changes here; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };
  /**
   * Each tick flips currentTimeView between visible and invisible. titleBlinkVisible holds the
   * state to apply on the next tick, and a tick does nothing until the view has been found.
   */
  private Blinker titleBlinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (titleBlinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });
  /**
   * Refreshes the seek bar and the elapsed time. It re-posts itself every 1000 ms only while the
   * service is playing, so the chain ends on pause or stop and updateControls has to start it
   * again. A position of -1 means there is no position, and the text then shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            String seekTime = TimeFormatter.format(seekPosition);
            setCurrentTimeText(seekTime);
          }
          else {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            // postDelayed on the seek bar runs the next tick on the UI thread.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * The refresh menu item may not exist yet during onCreate. In that case progressWhenReady
   * records the request, and onCreateOptionsMenu replays it once the item has been found.
   */
  private void startProgressIndicator() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    }
    else {
      progressWhenReady = true;
    }
  }

  /**
   * Collapses the refresh action. It is called when an expansion ends or fails and on every stop.
   */
  private void stopProgressIndicator() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // This is cleared even without a menu item, so a deferred start is not replayed after a stop.
    progressWhenReady = false;
  }

  /**
   * Brings the seek bar, both time labels, the title and the play and pause buttons in line with
   * the service. It is called from onStart, onServiceConnected, playTrack, PLAYLIST_LOADED and
   * Playing broadcasts, so it must cope with a null service and a missing layout.
   */
  private void updateControls() {
    // The seek bar is looked up again on every call because onStop nulls it. A layout without a
    // seek bar makes this a no-op.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }

    // A service bound to another playlist is treated like no service at all, so this screen never
    // shows another list's progress.
    if (audioService != null && isPlayingThisPlaylist()) {
      seekBar.setEnabled(true);
      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());
        // The title is replaced only when nothing or the no_track placeholder is shown. Text set
        // by a broadcast, such as an error message, is kept.
        if (trackTitleView == null || trackTitleText == null
            || trackTitleText.equals(getString(R.string.no_track))) {
          String nowPlayingText = audioService.getNowPlayingText();
          setTrackTitleText(nowPlayingText);
        }
        // -1 means the service has no position yet; the bar and the label then show the start.
        int seekPosition = audioService.getPosition();
        if (seekPosition != -1) {
          seekBar.setProgress(seekPosition);
          String seekTime = TimeFormatter.format(seekPosition);
          setCurrentTimeText(seekTime);
        }
        else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
        int duration = audioService.getDuration();
        if (duration != -1) {
          String durationTime = TimeFormatter.format(duration);
          setTotalTimeText(durationTime);
        }
        else {
          setTotalTimeText("0:00");
        }
        // This begins a progressUpdater chain that continues only while the service is playing and
        // ends by itself after a pause or a stop.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        seekBar.setProgress(0);
      }
      // A new listener replaces the previous one, so repeated calls do not stack listeners.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar arg0) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar arg0) {
        }

        @Override
        public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
          // Only drags by the user seek the service, and only while it plays this playlist.
          // Otherwise the time label follows the thumb without any seek.
          if (fromUser) {
            if (audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              String seekTime = TimeFormatter.format(progress);
              setCurrentTimeText(seekTime);
            }
          }
        }
      });
      // The button state follows the service's own playing flag, which updatePlayPauseButtons
      // filters again by playlist.
      boolean isPlaying = audioService.isPlaying();
      updatePlayPauseButtons(isPlaying);
    }
    else {
      // Set time slider to zero
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitleText(getString(R.string.no_track));
      // With no matching playback the display is reset to the placeholder state and the blink
      // stops, so the time stays visible.
      showTitleBlink();
      // Rows are redrawn so the adapter picks up the reset state.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * The playlist travels through the manager's static shared slot, not through the intent. It must
   * be set before startService so the manager reads the current list. The pieced-together action
   * string is the manager's SAVE action.
   */
  private void savePlaylist() {
    Intent serviceIntent = new Intent("com.mivorio.dev897117.app1034306.Audio" + "594681" + ".PlaylistManager" +
        ".action.SAVE", null, this, Audio594681_PlaylistManager.class);
    serviceIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME",
        "Audio594681_playlist.json");
    Audio594681_PlaylistManager.setCurrentPlaylist(playlist);
    startService(serviceIntent);
  }

  /**
   * Ends the paused-state blink and leaves the current time visible. It is a no-op until
   * setCurrentTimeText has looked up the time view.
   */
  private void showTitleBlink() {
    if (titleBlinker == null || currentTimeView == null) {
      return;
    }
    titleBlinker.stop();
    currentTimeView.setVisibility(View.VISIBLE);
  }

  /**
   * Builds the share text for one item. For example, title "Intro", artist "Band" and album "Live"
   * give "Intro (Band, Live)", and missing parts are skipped along with their commas. For items
   * with a display title the uri follows after a space. Without a title the uri alone is used.
   */
  private String formatNowPlaying(AudioItem item) {
    // Starts empty, so a null item yields the listening_to text around an empty string.
    String nowPlayingText = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean addComma = false;
        boolean hasArtistName = artist != null && artist.length() > 0;
        boolean hasAlbumName = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtistName || hasAlbumName || hasYear) {
          title += " (";
          if (hasArtistName) {
            title += artist;
            addComma = true;
          }
          if (hasAlbumName) {
            if (addComma) {
              title += ", ";
            }
            title += album;
            addComma = true;
          }
          if (hasYear) {
            if (addComma) {
              title += ", ";
            }
            title += year;
          }
          title += ")";
        }
        // Remote items get their uri after the text. For example, Intro (Band) from a remote item
        // becomes Intro (Band), a space, then the uri.
        if (item.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
        nowPlayingText = title;
      }
      else {
        // Without a title the uri is used alone. With neither, the inner text stays empty.
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          nowPlayingText = item.uri;
        }
      }
    }
    // The result is always wrapped in listening_to, even when the inner text is empty.
    String nowPlaying = getString(R.string.listening_to, nowPlayingText);
    return nowPlaying;
  }

  /**
   * A max age of 0 is passed while track info is being restored. Otherwise one day is passed: 24 *
   * 60 * 60 * 1000 = 86,400,000 ms.
   */
  private void loadPlaylist(long maxAgeInMilliseconds) {
    // The result comes back only as a broadcast: PLAYLIST_LOADED installs the saved list, and
    // PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver call expandPlaylist.
    Intent serviceIntent = new Intent("com.mivorio.dev897117.app1034306.Audio" + "594681" + ".PlaylistManager" +
        ".action.LOAD", null, this, Audio594681_PlaylistManager.class);
    serviceIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME",
        "Audio594681_playlist.json");
    serviceIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeInMilliseconds);
    startService(serviceIntent);
  }

  /**
   * Fills the dialog fields for lookups finished in this class. Streams with metadata get a stream
   * block; everything else gets just the title and the description.
   */
  private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
    String shoutcastText;
    // TrackInfo2.empty() is compared by identity and acts as the "no metadata" value. When the
    // stream reports a song title, the title becomes the item title, a blank line, then the song
    // title. A nonzero status counts as online.
    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = trackInfo.getSongTitle().length() > 0
          ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
      // The stream block has five lines: online or offline, current with unique listeners, peak
      // listeners, maximum listeners and bitrate, each formatted from its string resource.
      shoutcastText = new StringBuilder()
          .append(getString(trackInfo.status != 0
              ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(trackInfo.bitrate))).toString();
    }
    else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    // Artist, album and year are always cleared here, so their rows stay hidden in the dialog. The
    // description always comes from the item.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Clears the task and pending item first so that a later prepare or state save does not start
   * the lookup again. The dialog work is posted to handler, which was created with the activity,
   * so callbacks from background tasks end up on that thread.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
    metadataTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // removeDialog discards the managed progress dialog instead of hiding it, so it is not
          // restored with the activity. The fields are filled before showDialog because
          // onPrepareDialog reads them.
          removeDialog(CACHE_DIALOG_TRACK_LOAD);
          fillTrackInfo(item, trackInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(CACHE_DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * For the tag listener and the fallback runnable: ends the lookup as showTrackInfo does, so
   * the item is not saved as still being fetched.
   */
  void clearTrackInfo() {
    metadataTask = null;
    pendingTrackInfoItem = null;
  }

  /**
   * For the tag listener and the fallback runnable: new info starts at the top, as in
   * showTrackInfo. onPrepareDialog fills the views.
   */
  void fillInTrackInfoDisplay() {
    trackInfoScrollY = 0;
  }

  /**
   * For the tag listener and the fallback runnable: nothing to prepare, as onPrepareDialog fills
   * the views when dialog 2 shows.
   */
  void prepareTrackInfoDialog() {
  }

  @Override
  protected final void applyColors(int w, int h) {
    if (w != -1) {
      backgroundColor = w;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(backgroundColor);
      }
    }
    applyThemeColors(h);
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
  protected final String getActivityTitle() {
    return getString(R.string.Audio594681_activity_title);
  }

  @Override
  protected final boolean shouldShowAds() {
    return sSharedHelper.isAllowed(this, "none");
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public final void refreshAds() {
    super.refreshAds();
    // The superclass refresh runs first; a banner is then loaded into contentAdLayout again, as
    // onCreate does.
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * False for null and for the uri stored in lastBadHtml. onPrepareDialog then skips the stream
   * request and shows empty info instead.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  @Override
  public void onActivityResult(final int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // On returning from the system write-settings screen, a permitted change re-runs the
      // ringtone request that was pending. A refusal drops that request. The result is always
      // forwarded to super.
      case REQUEST_CODE_WRITE_SETTINGS:
        if (canWriteSettings()) {
          if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
            checkWritePermission(pendingPermissionType, pendingPermissionTrack);
          }
        }
        else {
          pendingPermissionType = -1;
          pendingPermissionTrack = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    int id = v.getId();
    if (id == R.id.play) {
      // Play hands this activity's playlist to the service every time and starts at the list's
      // current index, or at 0 when there is no list. Without a connected service the tap does
      // nothing.
      if (audioService != null) {
        // Set the playlist on the service
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        int currentIndex;
        if (playlist != null) {
          currentIndex = playlist.getCurrentIndex();
        }
        else {
          currentIndex = 0;
        }
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", currentIndex);
        playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
        startService(playIntent);
        // Record an analytics event
        logPlayEvent();
      }
    }
    else if (id == R.id.pause) {
      // Pause and stop are sent whatever playlist the service holds; only prev and next check
      // isPlayingThisPlaylist.
      if (audioService != null) {
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
    }
    else if (id == R.id.prev) {
      // When the service is not on this playlist, prev and next only move the local selection and
      // repaint the rows; nothing starts playing.
      if (isPlayingThisPlaylist()) {
        // isPlayingThisPlaylist returns true only with a non-null audioService, so no separate
        // check is needed here.
        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(prevIntent);
      }
      else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(nextIntent);
      }
      else {
        if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (id == R.id.indicator_shuffle) {
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      // Any mode other than SEQUENTIAL switches to SEQUENTIAL.
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
      switch (repeatMode) {
        case OFF:
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
          break;

        default:
          break;
      }
    }
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
          contextMenu.setHeaderTitle(item.title);
          // Track info is offered only when an item exists at the position; otherwise the header
          // falls back to a generic title.
          contextMenu.add(CONTEXT_GROUP_TRACK_INFO, position, 0,
              R.string.audio_context_menu_track_info);
        }
        else {
          contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs phone support, because setRingtoneFromItem refuses the
        // ringtone type on devices without telephony.
        if (ringtoneAllowed && hasTelephony()) {
          contextMenu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
          contextMenu.add(CONTEXT_GROUP_NOTIFICATION, position, 0,
              R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
          contextMenu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
          contextMenu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemID = item.getItemId();
    // An item id of -1 carries no playlist position and goes to super.
    if (itemID == -1) {
      return super.onContextItemSelected(item);
    }
    // The group picks the action, and the item id is the playlist position, as set in
    // onCreateItemContextMenu.
    int groupId = item.getGroupId();
    Intent intent = null;
    String title;
    AudioItem audioItem;
    switch (groupId) {
      case CONTEXT_GROUP_TRACK_INFO:
        if (playlist != null) {
          audioItem = playlist.getItem(itemID);
          if (audioItem != null) {
            // The item is parked in pendingTrackInfoItem. Showing dialog 3 calls onPrepareDialog,
            // which reads it and starts the lookup.
            pendingTrackInfoItem = audioItem;
            showDialog(CACHE_DIALOG_TRACK_LOAD);
          }
        }
        break;

      case CONTEXT_GROUP_DOWNLOAD:
        if (playlist != null) {
          audioItem = playlist.getItem(itemID);
          // Live streams, items that are not downloadable and positions with no item are ignored.
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Both PendingIntents get their own request code from IdGenerator. Intents that differ
            // only in extras would otherwise resolve to the same PendingIntent, and one would
            // overwrite the other.
            int requestCode = IdGenerator.next();
            Playlist queue = playlist;
            title = audioItem.title;
            Intent playIntent = new Intent("com.mivorio.dev897117.app1034306.audio.action.PLAY", null, this,
                AudioService.class);
            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", itemID);
            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
            if (queue != null) {
              playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_ID", queue.id);
            }
            String actionPrefix = Audio594681_PlaylistManager.getPrefix();
            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TITLE", title);
            }
            // The load intent travels with the play request so the service can reload this
            // activity's saved playlist by itself.
            Intent loadIntent = Audio594681_PlaylistManager.createLoadIntent(this, "Audio594681_playlist.json");
            PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_LOAD_INTENT", loadPending);
            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoPlayIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                  .show();
              return true;
            }
            // A bound cache service is called directly. Without one, the same download is
            // requested through an intent that starts the service.
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
            }
            else {
              Intent cacheIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", true);
              cacheIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT", autoPlayIntent);
              startService(cacheIntent);
            }
            logPlayEvent();
          }
        }
        break;

      case CONTEXT_GROUP_DOWNLOAD_ONLY:
        if (playlist != null) {
          audioItem = playlist.getItem(itemID);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Download-only sends AUTOPLAY false and builds no play request.
            if (audioCacheService != null) {
              audioCacheService.downloadFile(audioItem.uri);
            }
            else {
              intent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;

      case CONTEXT_GROUP_CANCEL_DOWNLOAD:
        // Cancelling needs the bound cache service; unlike download and delete, there is no intent
        // fallback.
        if (playlist != null && audioCacheService != null) {
          audioItem = playlist.getItem(itemID);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;

      case CONTEXT_GROUP_RESTART:
      case CONTEXT_GROUP_PLAY:
        // Restart and play share one path; playTrack resets resumePosition to 0 before it sends
        // the play request.
        playTrack(itemID);
        logPlayEvent();
        break;

      case CONTEXT_GROUP_PAUSE:
        // selected is declared in this case and reused by the stop case below, because all cases
        // share the switch's scope.
        boolean selected = false;
        if (audioService != null && playlist != null) {
          Playlist serviceList = audioService.getPlaylist();
          // Pause and stop act only when the service holds this same playlist and the position is
          // its current one, so a menu on one list cannot control another list's playback.
          if (playlist.isSamePlaylist(serviceList) && playlist.isCurrentIndex(itemID)) {
            selected = true;
          }
        }
        if (selected) {
          audioService.resumePosition = 0;
          audioService.setAutoResume(false);
          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case CONTEXT_GROUP_STOP:
        selected = false;
        if (audioService != null && playlist != null) {
          Playlist serviceList = audioService.getPlaylist();
          if (playlist.isSamePlaylist(serviceList) && playlist.isCurrentIndex(itemID)) {
            selected = true;
          }
        }
        if (selected) {
          audioService.resumePosition = 0;
          audioService.setAutoResume(false);
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case CONTEXT_GROUP_RETURN_TO_START:
        if (audioService != null && playlist != null) {
          boolean returnToStart = false;
          Playlist serviceList = audioService.getPlaylist();
          // Seeking back to 0 is done only for the playlist the service is playing. The stored
          // cache progress is reset in both cases, but only while the cache service is bound.
          if (playlist.isSamePlaylist(serviceList) && playlist.isCurrentIndex(itemID)) {
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(itemID), 0);
            }
            returnToStart = true;
          }
          else {
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(itemID), 0);
              returnToStart = true;
            }
          }
          if (returnToStart) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case CONTEXT_GROUP_DELETE:
        if (playlist != null) {
          audioItem = playlist.getItem(itemID);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteItem(audioItem.uri);
            }
            else {
              intent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        break;

      case CONTEXT_GROUP_RINGTONE:
        if (ringtoneAllowed) {
          // Ringtone, notification and alarm changes first need the system write-settings
          // permission. Without it the user is asked, and onActivityResult resumes the request.
          if (canWriteSettings()) {
            // With write-settings already allowed, the storage check and the change follow at
            // once; checkWritePermission records the type and position in case the result arrives
            // later.
            checkWritePermission(REQUEST_CODE_SET_RINGTONE, itemID);
          }
          else {
            checkWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, itemID);
          }
        }
        break;

      case CONTEXT_GROUP_NOTIFICATION:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            checkWritePermission(REQUEST_CODE_SET_NOTIFICATION, itemID);
          }
          else {
            checkWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, itemID);
          }
        }
        break;

      case CONTEXT_GROUP_ALARM:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            checkWritePermission(REQUEST_CODE_SET_ALARM, itemID);
          }
          else {
            checkWriteSettingsPermission(REQUEST_CODE_SET_ALARM, itemID);
          }
        }
        break;

      case CONTEXT_GROUP_SHARE:
        if (!shareAllowed) {
          break;
        }
        if (playlist != null) {
          AudioItem playItem = playlist.getItem(itemID);
          if (playItem != null) {
            String nowPlaying = formatNowPlaying(playItem);
            // Share text falls back to the activity title for currentTrackIndex when nothing was
            // formatted.
            if (nowPlaying.length() == 0) {
              nowPlaying = getString(R.string.listening_to,
                  TrackNames.getName(this, currentTrackIndex));
            }
            // The share intent goes straight to startActivity without a chooser.
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
          }
          else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                .show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        // Without a playlist or an item, intent stays null and only the toast is shown.
        if (intent != null) {
          startActivity(intent);
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }
    // Handled groups report the event as consumed, even when their checks let nothing happen.
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Fetched first because onStart registers every receiver through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Audio594681_activity_title);

    // NO_ID keeps the id declared in the inflated layout instead of giving it the stub's id. When
    // inflation yields nothing, the stub is hidden.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Play and pause are cached in fields because updatePlayPauseButtons toggles their visibility;
    // the other buttons only need this activity as their listener.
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

    // The layout must provide R.id.recycler; it is used below without a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Tells RecyclerView that adapter changes do not alter its own size, so it need not measure
    // itself again when rows change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Set when a lookup was in progress at save time. Together with showingTrackInfo, it makes the
    // playlist load below use max age 0.
    boolean gettingTrackInfo = false;
    // The keys read here must match the ones written in onSaveInstanceState.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        gettingTrackInfo = true;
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
        // The restored title is shown at once, and setTrackTitleText caches the title view for
        // later updates.
        setTrackTitleText(trackTitleText);
      }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // Launch extras are read only on a fresh start, so recreation, for example after a rotation,
    // does not auto-play again.
    if (intent != null && savedInstanceState == null) {
      // -1 means no track was requested. autoPlayPending is cleared just below, so on creation
      // only an explicit track auto-plays.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // While the manager is loading or expanding, no list is built here; the result arrives later
    // through PlaylistManagerReceiver. When idle, an expandable playlist is loaded from the saved
    // file. Otherwise a fixed list is built right away from the resource arrays.
    boolean expanding = Audio594681_PlaylistManager.isLoadingOrExpanding(this);
    if (!expanding) {
      // Set up queue
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio594681_track_types,
          R.array.Audio594681_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        long maxAgeInMilliseconds;
        if (showingTrackInfo || gettingTrackInfo) {
          maxAgeInMilliseconds = 0;
        }
        else {
          maxAgeInMilliseconds = 24 * 60 * 60 * 1000;
        }
        loadPlaylist(maxAgeInMilliseconds);
      }
      else {
        // The fixed list gets the same id, load mode, modes and owner class as the seed built in
        // expandPlaylist.
        Playlist.PlaylistExpander creator = new Playlist.PlaylistExpander(this);
        creator.id = "Audio594681/playlist_69";
        creator = creator.addTracks(this, R.array.Audio594681_track_files, R.array.Audio594681_track_titles,
            R.array.Audio594681_track_descriptions, R.array.Audio594681_track_types);
        creator.loadMode = Playlist.LoadMode.AUTOMATIC;
        creator.shuffleMode = getShuffleMode();
        creator.repeatMode = getRepeatMode();
        creator.ownerClassName = getClass().getName();
        playlist = creator.build();
        // audioService is still null in onCreate, so refreshAdapter only installs the list and
        // restores the scroll position; auto-play waits for onServiceConnected.
        refreshAdapter();
      }
    }
    else {
      // After recreation playlistExpandable and needRefresh come from the saved state; they are
      // recomputed only on a fresh start.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio594681_track_types,
            R.array.Audio594681_track_files);
        needRefresh = playlistExpandable;
      }
      boolean expanding2 = Audio594681_PlaylistManager.isExpanding(this);
      if (expanding2) {
        // The refresh item does not exist yet in onCreate, so this records progressWhenReady for
        // onCreateOptionsMenu to replay.
        startProgressIndicator();
      }
    }
    // The hardware volume keys then adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyThemeColors take the text colour from the toolbar theme.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case CACHE_DIALOG_TRACK_INFO:
        // Each build replaces trackInfoView, so onPrepareDialog and onSaveInstanceState always
        // work on the current dialog's views.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface arg0, int arg1) {
                // Closing the dialog either way clears showingTrackInfo, so it is not saved as
                // still showing.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface arg0) {
                showingTrackInfo = false;
              }
            }).create();
        break;

      case CACHE_DIALOG_TRACK_LOAD:
        // Indeterminate spinner. The back key cancels it and runs the listener below.
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling stops the lookup and removes the dialog. The next showDialog then creates
            // it again, and onPrepareDialog starts a fresh lookup.
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingTrackInfoItem = null;
              removeDialog(CACHE_DIALOG_TRACK_LOAD);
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
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // With shareMenuVisible, the share item is pinned to the action bar with the share icon;
    // otherwise it is removed from the menu.
    if (shareMenuVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item exists only for expandable playlists. A progress start deferred by
    // startProgressIndicator is replayed once the item has been found.
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        startProgressIndicator();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  public void onDestroy() {
    // The running lookup is cancelled because its callback holds this activity.
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      // The repeat items need a playlist; without one they return false and go to super.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          result = true;
        }
        else {
          result = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          result = true;
        }
        else {
          result = false;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          result = true;
        }
        else {
          result = false;
        }
        break;

      // This item only shows the no_current_track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;

      // Share text comes first from the service's now-playing text, then from the local playlist's
      // current item, then from the track name for currentTrackIndex.
      case R.id.share:
        String nowPlaying = "";
        if (audioService != null && audioService.hasTrack()) {
          String currentTitle = audioService.getNowPlayingText();
          if (currentTitle != null && currentTitle.length() > 0 &&
              !currentTitle.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, currentTitle);
          }
          AudioItem current = audioService.getCurrentItem();
          if (current != null) {
            if (current.isRemote()) {
              if (nowPlaying.length() > 0) {
                nowPlaying += " ";
              }
              nowPlaying += current.uri;
            }
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem currentItem = playlist.getCurrentItem();
          nowPlaying = formatNowPlaying(currentItem);
        }
        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to,
              TrackNames.getName(this, currentTrackIndex));
        }
        // Unlike the context-menu share, this intent is sent every time.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(intent);
        result = true;
        break;

      case R.id.refresh:
        // Refresh saves the scroll position and then forces a rebuild of the playlist regardless
        // of its age.
        saveListPosition();
        expandPlaylist();
        getEventCategory();
        getString(R.string.Audio594681_activity_title);
        Analytics.logEvent("Audio", "Refresh", "Audio594681");
        result = true;
        break;

      case R.id.shuffle_mode_off:
        // The shuffle items leave result false, so super also receives them after the mode has
        // been set.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        result = false;
        break;

      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        result = false;
        break;

      // Stop is sent to the service whatever playlist it holds.
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        result = true;
        break;

      default:
        result = false;
        break;
    }

    // Items not fully handled here fall through to super.
    if (!result) {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Scroll position, playback state and current track are committed on every pause.
    saveListPosition();
    // This is reset on every pause; onRetainCustomNonConfigurationInstance sets it again when the
    // pause belongs to a configuration change.
    inConfigChange = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == CACHE_DIALOG_TRACK_INFO) {
      // Each section with its heading and divider is shown only when its text is non-empty. The
      // title falls back to track_has_no_title.
      if (showingTrackInfo) {
        // trackInfoView is the view built for this dialog in onCreateDialog; without it nothing is
        // filled.
        if (trackInfoView != null) {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                : getString(R.string.track_has_no_title));
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          // fillTrackInfo always blanks artist, album and year, so these rows appear only when the
          // fields were set elsewhere or restored from saved state.
          if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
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
          else {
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
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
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
          else {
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
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear == null || trackInfoYear.length() <= 0) {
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
          else {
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
          }

          // fillTrackInfo builds this block only for streams with metadata, so file items normally
          // hide it.
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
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
          else {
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
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          // The saved scroll offset is applied only when a description is shown, because the
          // scroll restore sits in this branch.
          if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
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
          else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              // Restore the saved scroll position of the track info
              final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scroll != null) {
                // The scroll is posted so that it runs after the new text has been laid out;
                // scrolling earlier would be limited by the old content height.
                scroll.post(new Runnable() {
                  @Override
                  public void run() {
                    scroll.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
        }
      }
    }
    else if (id == CACHE_DIALOG_TRACK_LOAD) {
      // This runs each time the load dialog is prepared, including when a restored managed dialog
      // is shown again. pendingTrackInfoItem is saved for that reason.
      if (pendingTrackInfoItem != null) {
        // A local copy is used because showTrackInfo and the catch below clear the field while the
        // item is still needed.
        AudioItem pendingItem = pendingTrackInfoItem;
        // Live streams go to StreamInfoTask, assets to AssetInfoTask and other files to
        // MetadataLoader.
        if (pendingItem.type.isLiveStream()) {
          // Download the stream
          if (isNewHtml(pendingItem.uri)) {
            pendingTrackInfoItem = pendingItem;
            StreamInfoTask.ItemListener callback = new Audio594681$16(this, pendingItem);
            // The task is kept in metadataTask so the progress dialog's cancel and onDestroy can
            // stop it.
            metadataTask = new StreamInfoTask(callback);
            metadataTask.execute(pendingItem.uri);
          }
          else {
            // TrackInfo2.empty() makes fillTrackInfo show only the item title and description,
            // without a stream block.
            showTrackInfo(pendingItem, TrackInfo2.empty());
          }
        }
        else {
          // Download the file
          pendingTrackInfoItem = pendingItem;
          // One callback object serves both the asset task and the file task.
          TrackInfoListener callback = new Audio594681$17(this, pendingItem);
          if (pendingItem.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(callback);
            metadataTask = assetTask;
            String result;
            try {
              // Build the path
              String location = pendingItem.uri;
              // Example: with no playlist and the uri intro.mp3 the asset path is
              // Audio594681/intro.mp3, while a playlist with a null or empty folder gives
              // intro.mp3 alone.
              String shortFolder = playlist != null ? playlist.folder : "Audio594681";
              if (shortFolder == null || "".equals(shortFolder)) {
                result = location;
              }
              else {
                result = shortFolder + "/" + location;
              }
              // openFd throws IOException when the asset cannot be opened as a file descriptor,
              // which lands in the catch below.
              assetTask.execute(getAssets().openFd(result));
            }
            catch (IOException ioEx) {
              ioEx.printStackTrace();
              // The lookup state is cleared before posting, so a state save does not record the
              // item as still pending.
              metadataTask = null;
              pendingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new Audio594681$18(this, pendingItem));
              }
            }
          }
          else {
            // Other items go to MetadataLoader with their uri.
            metadataTask = new MetadataLoader(callback);
            metadataTask.execute(pendingItem.uri);
          }
        }
      }
      else {
        // Without a pending item there is nothing to load, and the posted callback clears the
        // progress dialog state.
        if (handler != null) {
          handler.post(new Audio594681$19(this));
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the shuffle submenu entry for the current mode; any mode other than SEQUENTIAL checks
    // shuffle_mode_on.
    MenuItem repeatItem = menu.findItem(R.id.shuffle_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int id = R.id.shuffle_mode_off;
        if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
          id = R.id.shuffle_mode_on;
        }
        MenuItem checkedItem = subMenu.findItem(id);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    // The repeat submenu reuses the variable. ONE_TRACK and ALL_TRACKS get their own entries, and
    // everything else checks repeat_mode_off.
    repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(id);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request code is the pending type from checkWritePermission, so it selects the ringtone
    // type. The pending values are cleared after any outcome, including codes passed to super.
    switch (requestCode) {
      case REQUEST_CODE_SET_RINGTONE:
        // Only the first grant result is read, as a single permission is requested.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_CODE_SET_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_CODE_SET_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are refreshed on return. An expanded status triggers a new
    // expansion, and a saved list is reloaded when it is older than one day.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio594681_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        // The playlist is present but may need to be refreshed
        loadPlaylist(24 * 60 * 60 * 1000);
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

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks the coming stop as part of a configuration change; onPause clears the mark.
    inConfigChange = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    // GettingTrackInfo is written only while a lookup is pending, and onCreate treats its presence
    // as a lookup to resume.
    if (pendingTrackInfoItem != null) {
      state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    state.putString("LastBad7Html", lastBadHtml);
    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog is showing. Otherwise the
    // last stored value is not written at all.
    if (showingTrackInfo && trackInfoView != null) {
      View scroll = trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null) {
        trackInfoScrollY = scroll.getScrollY();
        state.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);
    state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    state.putBoolean("NeedRefreshAction", needRefresh);
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    state.putString("StatusText", trackTitleText);
  }

  @Override
  public void onStart() {
    super.onStart();
    streamType = PodcastPreferences.getPlayerType(this);
    // bindRequested prevents a second bind while the first connection is still pending. onStop
    // clears both flags so the next start binds again.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent startIntent = new Intent("com.mivorio.dev897117.app1034306.audio.action.START", null, this,
          AudioService.class);
      // Request the service
      startIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
      // BIND_AUTO_CREATE creates the service when needed. Binding alone does not deliver this
      // intent to the service's onStartCommand.
      bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered once per start and unregistered in onStop. The null
    // checks keep a repeated start from registering twice.
    if (audioServiceReceiver == null) {
      IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED");
      serviceFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED");
      serviceFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED");
      serviceFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED");
      serviceFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.ERROR");
      serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter(
          "com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter(
          "com.mivorio.dev897117.app1034306.Audio594681.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction(
          "com.mivorio.dev897117.app1034306.Audio594681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction(
          "com.mivorio.dev897117.app1034306.Audio594681.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction(
          "com.mivorio.dev897117.app1034306.Audio594681.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev897117.app1034306.Audio594681.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
      }
    }
    // Controls are drawn from whatever service reference exists now, and onServiceConnected
    // refreshes them again once bound.
    updateControls();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Save playlist state if needed
    if (playlistExpandable) {
      // savePlaylist overwrites the manager's shared slot with setCurrentPlaylist, so it is held
      // back while the manager reports a save or expansion in progress.
      if (!Audio594681_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // The cached views are dropped so they are looked up again after a restart.
    trackTitleView = null;
    seekBar = null;
    // The refresh progress and the time blink are ended, so neither carries over into the next
    // start.
    stopProgressIndicator();
    showTitleBlink();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * A defaultTextColor of -1 means the toolbar theme's text colour. If that theme does not
   * resolve, iconColor keeps its current value. The shuffle and repeat icons use accentColor,
   * derived from iconColor; everything else uses iconColor.
   */
  private void applyThemeColors(int defaultTextColor) {
    if (defaultTextColor == -1) {
      int toolbarTheme = ThemeUtils
          .getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        Context themeContext = ThemeUtils.getThemedContext(this, toolbarTheme);
        defaultTextColor = ThemeUtils.getPrimaryTextColor(themeContext);
        iconColor = defaultTextColor;
      }
    }
    else {
      iconColor = defaultTextColor;
    }
    // accentColor starts as iconColor and is replaced by the secondary text colour when the
    // toolbar theme resolves.
    accentColor = iconColor;
    int toolbarTheme = ThemeUtils
        .getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      Context themeContext = ThemeUtils.getThemedContext(this, toolbarTheme);
      accentColor = ThemeUtils.getSecondaryTextColor(themeContext, iconColor);
    }
    ImageView view = (ImageView) findViewById(R.id.play);
    if (view != null) {
      // SRC_IN tints the icon's shape with the colour while keeping its transparency.
      view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(iconColor);
    }
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(iconColor);
    }
    view = (ImageView) findViewById(R.id.prev);
    if (view != null) {
      view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.next);
    if (view != null) {
      view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.indicator_shuffle);
    if (view != null) {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    timeView = (TextView) findViewById(R.id.time_total);
    if (timeView != null) {
      timeView.setTextColor(iconColor);
    }
  }

  private static String getEventCategory() {
    // Yields audio_event for this activity type.
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * The repeat and shuffle modes live in this named file. The list position lives in the
   * activity's own getPreferences file.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev897117.app1034306.AudioActivity",
        Context.MODE_PRIVATE);
  }

  /**
   * Scrolls to the row saved by saveListPosition, or to the top when nothing was saved.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int visibleItemPosition = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(visibleItemPosition);
      }
    }
  }

  private void saveListPosition() {
    if (layoutManager == null) {
      return;
    }

    // -1 means no row is completely visible, so 0 is stored instead. commit writes synchronously
    // before the activity goes away.
    int visibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
    // ensure we have a valid position.
    if (visibleItemPosition == -1) {
      visibleItemPosition = 0;
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putInt("listIndex", visibleItemPosition);
        if (playlist != null) {
          // The playback state is stored by enum name, next to the current track index.
          prefsEditor.putString("playerState", playlist.playbackState.name());
          prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        prefsEditor.commit();
      }
    }
  }

  private void logPlayEvent() {
    getEventCategory();
    getString(R.string.Audio594681_activity_title);
    // Every play path reports the same analytics event: category Audio, action Play, label
    // Audio594681.
    Analytics.logEvent("Audio", "Play", "Audio594681");
  }

  /**
   * The mode is applied to the service, to the local playlist and to the icon, and it is
   * persisted. A null or empty message shows no toast, which is how the menu items call it.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
        // Stored by enum name, which loadSavedRepeatMode turns back into a constant with valueOf.
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Picks the drawable and tint for the repeat button; a missing button makes the call a no-op.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton == null) {
      return;
    }
    int color;

    switch (repeatMode) {
      // OFF is drawn in accentColor and the active modes in iconColor.
      case OFF:
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = accentColor;
        break;

      case ONE_TRACK:
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = iconColor;
        break;

      case ALL_TRACKS:
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        color = iconColor;
        break;

      default:
        // Any other value returns early with the plain repeat icon in accentColor.
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        return;
    }

    repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * One listener serves both OK and Cancel and tells them apart by the button constant; dismissing
   * with back runs cancelListener instead.
   */
  private void showConfirmDialog(
      String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Unlike setRepeatMode, this changes the service's list directly rather than through a service
   * method. Choosing SHUFFLE reshuffles the local list every time, even if it was already
   * shuffled.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist serviceList = null;
    if (audioService != null) {
      serviceList = audioService.getPlaylist();
    }
    if (serviceList != null) {
      serviceList.shuffleMode = shuffleMode;
      // The service list is reshuffled only when it does not match the local playlist, because the
      // local list was already shuffled just above. A matching list is left in its current order.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
        serviceList.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Stored under PLAYLIST_MODE by enum name for loadSavedShuffleMode.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton == null) {
      return;
    }
    int color;

    switch (shuffleMode) {
      case SEQUENTIAL:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = accentColor;
        break;

      // SHUFFLE keeps whatever drawable the button already has and only recolours it.
      case SHUFFLE:
        color = iconColor;
        break;

      default:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        return;
    }

    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * The stored name must be a ShuffleMode constant; valueOf throws otherwise. The method returns
   * null only when there are no preferences.
   */
  private Playlist.ShuffleMode loadSavedShuffleMode() {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String shuffleModeString = prefs.getString("PLAYLIST_MODE", shuffleMode.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
    }
    else {
      shuffleMode = null;
    }
    return shuffleMode;
  }

  /**
   * Same rules as loadSavedShuffleMode: OFF when nothing is stored, null only without preferences,
   * and valueOf throws for an unknown name.
   */
  private Playlist.RepeatMode loadSavedRepeatMode() {
    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String repeatModeString = prefs.getString("REPEAT_MODE", repeatMode.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
    }
    else {
      repeatMode = null;
    }
    return repeatMode;
  }

  /**
   * The saved preference wins. The playlist and then the service are consulted only when no
   * preferences are available, and SEQUENTIAL is the last fallback.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Same precedence as getShuffleMode: saved preference, then the playlist, then the service, then
   * OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * True when the service holds a playlist that isSamePlaylist matches with ours. It says nothing
   * about whether playback is running.
   */
  private boolean isPlayingThisPlaylist() {
    boolean isPlaying = audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
    return isPlaying;
  }

  /**
   * Hands a freshly loaded or expanded playlist to the audio service while keeping the track the
   * service is on. If the service holds a different playlist that is not the same as the new one,
   * the service is left untouched. When the service has no playlist yet, the new one is handed
   * over directly.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.reset();
        // When serviceList matches the activity's playlist field, the index search is skipped and
        // only the state and the list are handed over. The receivers call this after assigning the
        // new list to that field.
        if (!serviceList.matches(playlist)) {
          if (!serviceList.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Keep the track the service is on selected in the new playlist
          int index = serviceList.getCurrentIndex();
          // The service's own current index is trusted only while it still points at the item the
          // service is playing. Otherwise the item is looked up in the new list, first by item and
          // then by uri. A result of -1 leaves the new list's current index as it was.
          if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            }
            else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes over the service's playback state so the rows show the same state as
        // before the reload.
        newPlaylist.playbackState = audioService.getState();
      }
      // The service receives the new list in every case that reaches this line, including when it
      // had none.
      audioService.setPlaylist(newPlaylist);
      audioService.resumePosition = 0;
    }
  }

  /**
   * The current index is set first so the service starts where the list shows. Nothing is sent
   * when the adapter has no item at that index or the service is not connected.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      // The adapter's row decides whether anything is sent; no row at the index means no play
      // request.
      item = (AudioItem) adapter.getItem(trackIndex);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setAutoResume(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", trackIndex);
      startService(playIntent);
      // The title view is dropped so the next title update looks it up again.
      trackTitleView = null;
      // The play intent also serves as the bind intent when no connection exists yet.
      if (!serviceBound) {
        bindRequested = true;
        bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
      }
      else {
        updateControls();
      }
    }
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
   * saved scroll position.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio594681));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Restored after each playlist swap, so a reload keeps the saved scroll position.
    restoreListPosition();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        Playlist serviceList = audioService.getPlaylist();
        boolean isSamePlaylist = playlist.isSamePlaylist(serviceList);
        // Auto-play starts only while the service is stopped, or is paused on another playlist. It
        // never interrupts playback of this list. autoPlayTrack is reset even when it did not
        // play.
        if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else {
        if (!autoPlayPending) {
          return;
        }
        Playlist serviceList = audioService.getPlaylist();
        boolean isSamePlaylist = playlist.isSamePlaylist(serviceList);
        if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * The type and track are stored because the permission result only returns the request code.
   * typeCode doubles as that request code, so it must stay one of the three REQUEST_CODE_SET_*
   * values.
   */
  private void checkWritePermission(int typeCode, int track) {
    pendingPermissionType = typeCode;
    pendingPermissionTrack = track;

    // The storage permission is checked before the type is applied. When Android asks for a
    // rationale, the user confirms in a dialog before the request.
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio594681.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
              }
            });
      }
      else {
        // Without a rationale the system prompt is requested directly, with the type as the
        // request code.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            typeCode);
      }
    }
    else {
      // With the permission already held, the type is applied at once and the pending values are
      // cleared.
      switch (typeCode) {
        case REQUEST_CODE_SET_RINGTONE:
          setRingtoneFromItem(track, RingtoneManager.TYPE_RINGTONE);
          break;

        case REQUEST_CODE_SET_NOTIFICATION:
          setRingtoneFromItem(track, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case REQUEST_CODE_SET_ALARM:
          setRingtoneFromItem(track, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }
      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
    }
  }

  /**
   * Before API 23 (M) there is no runtime write-settings permission, so true is returned.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // Without a telephony manager the device is assumed to support phone features.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Looks the label up on first use and caches it; without the view the call does nothing.
   */
  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Caching currentTimeView here is what lets the blinker and showTitleBlink act on the time
   * label.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTrackTitleText(String text) {
    // The text is kept even when the view is missing, so it can be saved under "StatusText" and
    // restored.
    trackTitleText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Opens the system write-settings screen for this package. The answer arrives in
   * onActivityResult as REQUEST_CODE_WRITE_SETTINGS. A refusal or a cancel drops the pending
   * request.
   */
  private void checkWriteSettingsPermission(int typeCode, int track) {
    pendingPermissionType = typeCode;
    pendingPermissionTrack = track;

    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package uri opens the settings page for this app only.
                settingsIntent.setData(Uri.parse("package:com.mivorio.dev897117.app1034306"));
                startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
          }
        });
  }

  private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
    // The checks run in a fixed order: mounted storage, playlist, valid index, not a live stream,
    // and phone support for the ringtone type. Each failure shows its own toast.
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem selectedItem = null;
        if (playlist.isValidIndex(itemIndex)) {
          selectedItem = playlist.getItem(itemIndex);
        }

        if (selectedItem != null) {
          if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else {
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
              // The item, the playlist folder and the type travel as extras. SetRingtoneReceiver
              // is registered for the service's RINGTONE_SET and ERROR broadcasts.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_ITEM", selectedItem);
              intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  private static boolean isExternalStorageMounted() {
    // Only the fully mounted state passes; read-only and removed storage both fail.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Only the three RingtoneManager types are accepted; anything else throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    String typeName = null;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return typeName;
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // Playback counts only when it is this playlist's. Exactly one of play and pause is visible at
    // a time.
    isPlaying = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * The shared slot is seeded with a playlist that carries only the cache key, the modes and the
   * id. The manager fills it from the resource arrays passed below and saves the result after
   * expanding.
   */
  private void expandPlaylist() {
    Intent serviceIntent = new Intent("com.mivorio.dev897117.app1034306.Audio" + "594681" + ".PlaylistManager" +
        ".action.EXPAND", null,
        getApplicationContext(), Audio594681_PlaylistManager.class);

    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.id = "Audio594681/playlist_69";
    playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
    playlistExpander.shuffleMode = getShuffleMode();
    playlistExpander.repeatMode = getRepeatMode();
    playlistExpander.ownerClassName = getClass().getName();
    Audio594681_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
    serviceIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio594681_track_files);
    serviceIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio594681_track_titles);
    serviceIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio594681_track_descriptions);
    serviceIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio594681_track_types);
    serviceIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME",
        "Audio594681_playlist.json");
    // The file name matches the one loadPlaylist and savePlaylist use, and SAVE_AFTER_EXPANDING is
    // set.
    serviceIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(serviceIntent);
    // Set the refresh icon to indeterminate progress
    startProgressIndicator();
  }

  @Override
  public final void onItemClick(int trackIndex) {
    // A negative index means nothing was selected.
    if (trackIndex < 0) {
      return;
    }
    playTrack(trackIndex);
    // Record an analytics event
    logPlayEvent();
  }

  /**
   * A single toast is reused, so quick repeated toggles replace the text instead of queueing
   * toasts.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        // The toast is created with empty text, and the message is set just below.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Registered in onStart and unregistered in onStop. LocalBroadcastManager delivers on the main
   * thread, so views may be touched directly.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service is playing this activity's playlist.
      boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
      if (!isPlayingThisPlaylist) {
        return;
      }

      if ("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED".equals(action)) {
        // The STATE extra carries the enum name of the playback state.
        String stateName = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.STATE");
        intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState constant; valueOf throws for null or any other
        // string.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          case Preparing:
            if (audioService != null) {
              setTrackTitleText(audioService.getNowPlayingText());
            }
            // Preparing already shows the pause button and resets the time to 0:00.
            updatePlayPauseButtons(true);
            showTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          case Stopped:
            if (seekBar == null) {
              // onStop nulls seekBar, so it is looked up again before use.
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            showTitleBlink();
            // On stop the title is blanked only when something other than the no_track placeholder
            // is shown.
            if (trackTitleText != null &&
                !trackTitleText.equals(getString(R.string.no_track))) {
              setTrackTitleText("");
            }
            break;

          case Playing: {
            // updateControls restarts the progressUpdater chain that ended when playback last
            // paused or stopped.
            updateControls();
            updatePlayPauseButtons(true);
            showTitleBlink();
            break;
          }

          case Paused:
            // Paused is the only state that starts the blink; Preparing, Stopped and Playing stop
            // it.
            updatePlayPauseButtons(false);
            if (titleBlinker != null) {
              titleBlinker.start();
            }
            break;

          default:
            break;
        }

        // Rows are redrawn after every state change.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates are dropped while seekBar is null, which holds from onStop until
        // updateControls runs again.
        if (seekBar != null) {
          int updatedPosition = intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.SEEK_POSITION", 0);
          seekBar.setProgress(updatedPosition);
          String seekTime = TimeFormatter.format(updatedPosition);
          setCurrentTimeText(seekTime);
        }
      }
      else if ("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.NOW_PLAYING_TEXT");
        // Empty text shows the placeholder. A real title that arrives while the service is stopped
        // is shown as blank instead.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        }
        else {
          if (audioService != null) {
            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
              if (trackTitleText != null &&
                  !trackTitleText.equals(getString(R.string.no_track))) {
                nowPlayingText = "";
              }
            }
          }
        }
        setTrackTitleText(nowPlayingText);
      }
      else if ("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev897117.app1034306.broadcast.ERROR".equals(action)) {
        // An error text stays in the title until a NOW_PLAYING_TEXT_CHANGED or Stopped broadcast
        // replaces it.
        String errorMessage = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitleText(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * LOADED and EXPANDED install the manager's shared playlist, NOT_LOADED starts an expansion, and
   * ERROR may stop the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev897117.app1034306.Audio594681.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean isSamePlaylist = true;
        // This is decided before playlist is replaced below, against the old list. It can only end
        // up true when audioService is non-null, which is what makes the unguarded audioService
        // calls further down safe to reach.
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          isSamePlaylist = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // getCurrentPlaylist reads the manager's static shared slot, the same slot that
        // savePlaylist and expandPlaylist fill.
        Playlist newPlaylist = Audio594681_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          // The new list takes over the repeat and shuffle modes in force now, so a reload never
          // resets the user's choice.
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // syncServicePlaylist may already hand the list to the service; the isSamePlaylist block
          // below does it again when the old list matched.
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // A loaded playlist is written back at once. After an expansion this is not done here,
          // because expandPlaylist asks the manager to save after expanding.
          savePlaylist();
          if (isSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          updateControls();
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (titleBlinker != null) {
              titleBlinker.start();
            }
          }
        }
      }
      else if ("com.mivorio.dev897117.app1034306.Audio594681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // Nothing usable was saved, so the playlist is rebuilt from the resource arrays instead.
        expandPlaylist();
      }
      else if ("com.mivorio.dev897117.app1034306.Audio594681.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same steps as PLAYLIST_LOADED, except that nothing is saved here, updateControls is not
        // called and the blink is not restarted.
        boolean isSamePlaylist = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          isSamePlaylist = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio594681_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (isSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }
        // The indicator is stopped even when no shared playlist came back, so the refresh item
        // never stays in progress.
        stopProgressIndicator();
      }
      else if ("com.mivorio.dev897117.app1034306.Audio594681.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      }
      else if ("com.mivorio.dev897117.app1034306.Audio594681.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusText = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          // The STATUS extra must name a PlaylistStatus constant; valueOf throws for any other
          // string. Only ERROR_EXPANDING has a visible effect, which is stopping the refresh
          // indicator.
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status) {
            case ERROR_EXPANDING:
              stopProgressIndicator();
              break;

            default:
              break;
          }
        }
      }
    }
  }
}
