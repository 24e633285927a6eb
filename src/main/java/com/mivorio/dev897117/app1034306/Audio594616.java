/*
 * Shows a fixed list of audio tracks, drives a bound playback service from it, and keeps the
 * list's download cache entries in step with settings and playback. onCreate either builds the
 * playlist straight from the track resource arrays or asks the playlist manager service to load or
 * expand it, and that result comes back through PlaylistManagerReceiver. onStart binds
 * AudioService and registers the local broadcast receivers, and onStop undoes both.
 * playerConnection hands the playlist to the service, and then AudioServiceReceiver and
 * progressRunnable keep the seek bar, times, title and play/pause buttons current. Row context
 * menus lead to the track info dialogs, to ringtone setting through a settings-then-storage
 * permission chain, to sharing and to cache downloads, while shuffle and repeat modes are stored
 * in shared preferences.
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

public class Audio594616 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
  private static boolean featureEnabled = true;
  /**
   * Shared by every instance; shouldShowAds asks it whether ads are allowed for this activity
   * under the "none" key.
   */
  private static MivorioActivity.AdPolicy optionChecker = new MivorioActivity.AdPolicy();
  /**
   * Last background colour applied to the music controls by applyColors; a -1 argument leaves it
   * unchanged.
   */
  private int accentColor;
  /**
   * Text last passed to setTitleText, kept even when the title view is missing so it can be
   * compared against the no_track string and saved as "StatusText".
   */
  private String trackTitleText;
  /**
   * Set by playerConnection when the bind completes and dropped in onDestroy. Almost every control
   * path checks it for null first, because taps and broadcasts can arrive before the bind
   * finishes.
   */
  private AudioService playerService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound;
  /**
   * Set by cacheConnection; while it is null, the download and delete menu actions fall back to
   * startService intents aimed at AudioCacheService.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and cleared in onStop so a running sync stops reaching into the activity after it
   * leaves the screen.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Content view of dialog 2, created once in onCreateDialog and refilled on every onPrepareDialog
   * call.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track info text. It is saved from the live scroll view in
   * onSaveInstanceState and reapplied by a posted scrollTo when dialog 2 is prepared.
   */
  int trackInfoScrollY;
  /**
   * Text for dialog 2, filled by setTrackInfo. Empty or null values hide the matching row, and all
   * of them travel through the saved instance state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched for progress dialog 3. It is set before showDialog(3) and
   * cleared when the fetch finishes or is cancelled. A non-null value is saved so a recreated
   * activity knows a fetch was underway.
   */
  AudioItem pendingItem;
  /**
   * Task behind dialog 3; cancelling the dialog or destroying the activity cancels it.
   */
  TrackInfoTask currentTask;
  /**
   * Uri of the last live stream whose status request failed. isNewStatus compares against it, so
   * that stream's status is not requested again, and the value survives recreation under
   * "LastBad7Html".
   */
  volatile String lastStatusHtml;
  /**
   * True when the track resources must be expanded by the playlist manager. In that case onRestart
   * reloads or re-expands the list and onStop saves it.
   */
  private boolean playlistExpandable;
  /**
   * When true, setupList or the service connection plays track 0 once and then clears it.
   */
  private boolean pendingAutoPlay;
  private boolean retainingInstance;
  protected RecyclerView trackList;
  protected LinearLayoutManager trackLayoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Records that the refresh spinner was requested before the refresh menu item existed;
   * onCreateOptionsMenu starts the spinner once the item is inflated.
   */
  private boolean startProgressPending;
  /**
   * Whether the options menu keeps the refresh item; it is set only for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is open; its OK and cancel handlers clear it. onPrepareDialog fills the
   * dialog only while it is set.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheHolder interstitial;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Index passed to TrackNames.getName when no other share text can be built; starts at -1.
   */
  int currentIndex = -1;
  /**
   * Request code (1 ringtone, 2 notification, 3 alarm) and track index kept across the system
   * settings screen and the permission prompt. Both go back to -1 once the request is served or
   * declined.
   */
  private int pendingPermissionRequest = -1;
  private int pendingTrackIndex = -1;
  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playerMode = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Play, pause, title and time views use tintColor, while the shuffle and repeat indicators start
   * in secondaryTint. applyTintColors replaces both defaults from the toolbar theme.
   */
  private int tintColor = 0xdfffffff;
  private int secondaryTint = 0xdfffffff;
  /**
   * bindRequested blocks a second bindService while a connection is still pending, and
   * serviceBound tells onStop whether to unbind. onStop resets both.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * These flags decide which row context menu entries and options menu items are offered, and the
   * context menu handler checks them again before acting.
   */
  private boolean showSetRingtone = true;
  private boolean showSetNotification = true;
  private boolean showSetAlarm = true;
  private boolean showShareItem = true;
  private boolean showShareOption = true;
  /**
   * Flipped by each run of the blink runnable, so the current time view alternates between visible
   * and invisible while playback is paused.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity and used to post dialog swaps, so they run after the current dialog
   * callback returns.
   */
  private final Handler uiHandler = new Handler();
  /**
   * Display rotation read in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, read only on first creation.
   * setupList or the service connection consumes it once and then resets it to -1.
   */
  private int autoPlayTrack = -1;


  /**
   * Expands the refresh item's action view to show progress. When the menu is not inflated yet, it
   * only sets startProgressPending, and onCreateOptionsMenu calls this again once the item exists.
   */
  private void startRefreshAnimation() {
    boolean done = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      done = false;
    }
    startProgressPending = done;
  }

  /**
   * Also clears the pending flag, so a menu created later does not restart a spinner that was
   * already stopped.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressPending = false;
  }

  /**
   * Resyncs the seek bar, times, title and buttons with the service. The seek bar is looked up
   * again each time because onStop nulls the field. When there is no service, or the service plays
   * a different playlist, everything is reset to the idle look.
   */
  private void updateControls() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar == null) return;
    // The not-current-playlist case also lands here, so another list's playback never shows its
    // position in this activity.
    if (playerService == null || !isCurrentPlaylist()) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTitleText(getString(R.string.no_track));
      stopBlinking();
      // Rows are redrawn so they reflect the idle state.
      RecyclerView.Adapter adapter = trackList.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
      return;
    }
    seekBar.setEnabled(true);
    int progress;
    if (playerService.hasTrack()) {
      seekBar.setMax(playerService.getDuration());
      // The title is replaced only while it is unset or still shows no_track, so a title already
      // set, for example by an error broadcast, is kept.
      if (titleView == null || trackTitleText == null || trackTitleText.equals(getString(R.string.no_track))) {
        setTitleText(playerService.getNowPlayingText());
      }
      progress = playerService.getPosition();
      String pos = "0:00";
      // A position of -1 means the service has none yet; the bar is then put at 0 and the label
      // shows 0:00.
      if (progress != -1) {
        seekBar.setProgress(progress);
        pos = TimeFormatter.format(progress);
      } else {
        seekBar.setProgress(0);
      }
      setCurrentTime(pos);
      int duration = playerService.getDuration();
      String dur = "0:00";
      if (duration != -1) {
        dur = TimeFormatter.format(duration);
      }
      setTotalTime(dur);
      if (playerService.isPlaying()) {
        // Starts the once-a-second poll; progressRunnable keeps re-posting itself while the
        // service reports playing.
        seekBar.postDelayed(progressRunnable, 1000);
      }
    } else {
      seekBar.setProgress(0);
    }
    // Seek when the user drags the progress bar
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @
          Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user seek; progress set in code also fires this callback with fromUser
        // false.
        if (fromUser && playerService != null) {
          // Only seek when this playlist is the one the service is playing
          if (isCurrentPlaylist()) {
            playerService.seekTo(progress);
          }
          // Update the time
          setCurrentTime(TimeFormatter.format(progress));
        }
      }

      @
          Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @
          Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });

    // Reached only when the service and playlist match, so the buttons follow the service's real
    // playing state.
    updatePlayPauseButtons(playerService.isPlaying());
  }

  /**
   * Asks the playlist manager service to save the current playlist to its file.
   */

  private void saveCurrentPlaylist() {
    // The playlist object doesn't travel in the intent. It is handed over through
    // setCurrentPlaylist, which must run before startService. loadPlaylist, expandPlaylist and the
    // download-then-play load intent all use this same file name.
    final Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594616.PlaylistManager.action.SAVE", null, this, Audio594616_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594616_playlist.json");
    Audio594616_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Besides stopping the blinker, this forces the time view visible, so a stop that lands on a
   * hidden blink phase does not leave the time blank.
   */
  private void stopBlinking() {
    if (blinkController != null) {
      if (currentTimeView != null) {
        blinkController.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  private void startBlinking() {
    if (blinkController != null) {
      blinkController.start();
    }
  }

  /**
   * Each run flips the time view's visibility and then toggles blinkVisible, which gives the
   * paused-state blink.
   */
  private Blinker blinkController = new Blinker(new Runnable() {
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service's position once a second. Rescheduling stops when playback stops or when the
   * service or seek bar is gone, and updateControls starts it again.
   */
  private Runnable progressRunnable = new Runnable() {
    @
        Override
    public void run() {
      if (playerService == null) {
        return;
      }

      if (seekBar == null) {
        return;
      }

      final int position = playerService.getPosition();
      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.format(position));
      } else {
        // A -1 position is passed to setProgress, which ProgressBar clamps to 0, so the bar shows
        // the start.
        seekBar.setProgress(position);
        setCurrentTime("0:00");
      }
      // Run every second while playing
      if (playerService.isPlaying()) {
        seekBar.postDelayed(this, 1000);
      }
    }
  };

  /**
   * Receives the playback service's local broadcasts. Each broadcast is dropped unless this
   * activity's playlist is the one the service holds, so another screen's playback never changes
   * these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @
        Override
    public void onReceive(Context context, Intent intent) {
      // If we not the current Playlist, ignore
      if (!isCurrentPlaylist()) return;

      final String action = intent.getAction();
      if ("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED".equals(action)) {
        // Update the play/pause buttons based on state
        final String state = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.STATE");
        intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
        // The STATE extra must be the name of a PlaybackState constant; valueOf throws on null or
        // on any other string.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Playing:
            // updateControls refreshes the duration, position and title and restarts the progress
            // poll before the pause button is shown.
            updateControls();
            updatePlayPauseButtons(true);
            stopBlinking();
          break;
          case Paused:
            // Paused shows the play button and blinks the time.
            updatePlayPauseButtons(false);
            startBlinking();
          break;
          case Stopped:
            // A stop resets the position to 0:00 and blanks the title, unless the title already
            // reads no_track.
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track))) {
              setTitleText("");
            }
          break;
          case Preparing:
            // Preparing shows the upcoming track's text and the pause button right away, with the
            // position at zero, before any audio plays.
            if (playerService != null) {
              setTitleText(playerService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
          break;
          default:
          break;
        }

        // After any state change the rows are redrawn so per-row state follows the service.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // Update the progress bar
          final int position = intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }

      } else if ("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. Text that arrives while the service is stopped is blanked
        // instead, unless the title currently shows no_track. For example, with "Song A" on screen
        // and the service stopped, a text of "Song B" becomes "".
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped) {
          if (trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTitleText(text);

      } else if ("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to update on a track change
      } else if ("com.mivorio.dev897117.app1034306.broadcast.ERROR".equals(action)) {
        // There was a player error
        String message = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE");
        // A missing message leaves the current title in place.
        if (message != null) {
          setTitleText(message);
        }

      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Don't really need to do anything
      } else if ("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR".equals(action)) {
        // Errors are not reported here
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Reconciles each playlist item's cache entry with the keep-downloads and auto-download settings
   * and with the service's playback state, off the main thread. It returns true when any entry
   * changed, and onPostExecute then redraws the list. The activity field must be set before
   * execute, because doInBackground dereferences it.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio594616 activity;

    @Override
    protected void onPostExecute(Object result) {
      // Skipped after cancel, so a task cancelled in onStop never touches the list.
      Boolean b = (Boolean)result;
      if (!isCancelled() && b && activity.trackList != null) {
        final RecyclerView.Adapter adapter = activity.trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected Object doInBackground(final Object[] params) {
      boolean listChanged = false;
      if (activity.playlist != null && activity.cacheService != null) {
        // Both settings are read once per run, so every item in the loop sees the same values.
        final boolean syncKeepDownloadsSetting = CachePreferences.isCacheEnabled();
        final boolean syncContinueQueuedSetting = CachePreferences.isAutoDownloadEnabled();

        if (activity.playerService != null) {
          // Decides whether the playback states below describe this list at all.
          final boolean isActivePlaylist = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
          // When this list isn't the service's list, playingItem is AudioItem.empty(), and
          // isSameTrack compares each item against that.
          final AudioItem playingItem = isActivePlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
          final int n = activity.playlist.size();
          for (int i = 0; i < n && !isCancelled(); ++i) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String uri = item.uri;

              // With an empty playingItem this is false for every item when the list is not the
              // service's.
              final boolean isCurrentTrack = item.isSameItem(playingItem);
              if (activity.cacheService.isInCache(uri)) {
                // This item is in the cache service
                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                // Example: a pinned entry whose file was deleted, or any pinned entry once
                // keep-downloads is off, is unpinned and the list is marked changed.
                if (cacheItem.pinned) {
                  // If it's pinned but the file's gone, unpin it
                  if (!syncKeepDownloadsSetting || !activity.isCachedFile(cacheItem.fileName)) {
                    activity.cacheService.setItemFlag(uri, false);
                    listChanged = true;
                  }
                } else {
                  // it's not pinned
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    // Either keep it or delete the file
                    if (syncKeepDownloadsSetting && activity.isCachedFile(cacheItem.fileName)) {
                      // An unpinned but downloaded entry is pinned when its file is kept and still
                      // exists; otherwise its state drops to NONE. Either way the row changes.
                      activity.cacheService.setItemFlag(uri, true);
                    } else {
                      activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                    }
                    listChanged = true;
                  }
                }

                // See if we need to continue a queued download
                final CacheItem.CacheState cacheState = cacheItem.state;
                // Queued downloads resume only with auto-download on, and only for downloadable
                // items that are not live streams.
                if (syncContinueQueuedSetting && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.downloadFile(item.uri);
                  }
                }
                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isActivePlaylist || !isCurrentTrack)) {
                  // A PLAYING or STREAMING marker left on any item that is not the service's
                  // current track is reset to STOPPED.
                  activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                  listChanged = true;
                }
              }

              // The current track gets STREAMING, PLAYING or PAUSED. In any other service state
              // the continue skips it without marking the list changed.
              if (isActivePlaylist && isCurrentTrack) {
                if (activity.playerService.isPlaying()) {
                  if (activity.playerService.isStreaming()) {
                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                  }
                }
                else if (activity.playerService.isPaused()) {
                  activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                } else {
                  continue;
                }
                listChanged = true;
              }
            }
          }
        } else {
          // We have to assume we're not playing
          final int n = activity.playlist.size();
          // Without a service nothing can be playing, so only the pin and download reconciliation
          // above runs, with no playback states.
          for (int i = 0; i < n && !isCancelled(); ++i) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String uri = item.uri;
              if (activity.cacheService.isInCache(uri)) {
                final CacheItem result = activity.cacheService.getItem(uri);
                if (result.pinned) {
                  if (!syncKeepDownloadsSetting || !activity.isCachedFile(result.fileName)) {
                    activity.cacheService.setItemFlag(uri, false);
                    listChanged = true;
                  }
                }
                else if (result.state == CacheItem.CacheState.DOWNLOADED) {
                  if (syncKeepDownloadsSetting && activity.isCachedFile(result.fileName)) {
                    activity.cacheService.setItemFlag(uri, true);
                  } else {
                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                  listChanged = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }
      return listChanged;
    }

    @Override
    protected void onCancelled() {
    }
  }

  /**
   * Repaints the shuffle and repeat indicators from the modes getShuffleMode and getRepeatMode
   * resolve.
   */
  private void updateControlsAfterLoad() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  /**
   * Reloads the banner into the content ad layout after the base class refresh.
   */
  @Override
  public void refreshAds() {
    super.refreshAds();
    final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, contentAdLayout);
  }

  /**
   * A background of -1 keeps the current controls colour. The tint is always passed on, and
   * applyTintColors treats -1 as a request to read it from the theme.
   */
  @Override
  protected final void applyColors(int backgroundColor, int tint) {
    if (backgroundColor != -1) {
      accentColor = backgroundColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(accentColor);
      }
    }
    applyTintColors(tint);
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
    return getString(R.string.Audio594616_activity_title);
  }

  /**
   * Ads are shown only when the shared policy allows this activity under the "none" key.
   */
  @Override
  protected final boolean shouldShowAds() {
    return optionChecker.isAllowed(this, "none");
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Only expandable playlists are refreshed on return. The manager's saved status picks the path:
   * EXPANDED rebuilds from resources, and SAVED loads the file with a max age of 86400000 ms,
   * which is 24 hours.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      final PlaylistStatus status = Audio594616_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Asks the playlist manager to read the saved playlist file. The answer arrives in
   * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
   * expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis) {
    final Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594616.PlaylistManager.action.LOAD", null, this, Audio594616_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594616_playlist.json");
    intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Asks the playlist manager to build the list from the track resource arrays and save it
   * afterwards. The builder travels through setCurrentPlaylist and the arrays as resource ids. The
   * spinner started here is stopped by PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
   */
  private void expandPlaylist() {
    // Uses the application context for the intent component.
    final Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594616.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio594616_PlaylistManager.class);
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    // The id matches the one onCreate gives the directly built playlist, so isSamePlaylist can
    // match either form against the service's list.
    expander.id = "Audio594616/playlist_5";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    // Handed over statically before startService, because the builder does not travel in the
    // intent.
    Audio594616_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594616_track_files);
    intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594616_track_titles);
    intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594616_track_descriptions);
    intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594616_track_types);
    intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594616_playlist.json");
    intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Gives newPlaylist to the service. When the service holds a list that does not match
   * this.playlist, it proceeds only if that list is the same playlist as newPlaylist, and then the
   * service's current track is carried over. A null service or a null newPlaylist makes this do
   * nothing.
   */
  private void applyPlaylist(Playlist newPlaylist) {
    if (playerService != null && newPlaylist != null) {
      final Playlist servicePlaylist = playerService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.reset();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Keep the track the service is on selected in the new playlist
          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is trusted only if the item at that index is still the
          // service's current item. Otherwise the new list is searched by item and then by uri.
          // Example: the service is at 3 but its track moved to 5 in the new list, so the index
          // becomes 5.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), playerService.getCurrentItem())) {
            final AudioItem current = playerService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index that is invalid, including -1, leaves newPlaylist's own current index
          // untouched.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the playback state, which saveListPosition later stores under "playerState".
        newPlaylist.playbackState = playerService.getState();
      }
      playerService.setPlaylist(newPlaylist);
      // resumePosition goes back to 0 each time a playlist is handed to the service; every setPlaylist
      // call in this class does the same.
      playerService.resumePosition = 0;
    }
  }

  /**
   * Handles the playlist manager's replies for this activity's playlist file: loaded, not loaded,
   * expanded, saved and error.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @
        Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev897117.app1034306.Audio594616.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so it compares the service's list with the old
        // one. A service without a list counts as current.
        final boolean isCurrentPlaylist = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));
        // The loaded list's modes are overwritten with the resolved shuffle and repeat modes, so
        // stored preferences win over what the file held.
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio594616_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylist(playlist);
          setupList();
          updateControlsAfterLoad();
          // Writes the loaded list back to the same file after its modes were replaced.
          saveCurrentPlaylist();
          if (isCurrentPlaylist) {
            playerService.setPlaylist(playlist);
            playerService.resumePosition = 0;
          }
          updateControls();
          // The blink resumes if the service is paused on this list, because updateControls does
          // not start it.
          if (playerService != null && isCurrentPlaylist() && playerService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.mivorio.dev897117.app1034306.Audio594616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no usable saved file, the list is rebuilt from the resources, which also saves it
        // afterwards.
        expandPlaylist();
      } else if ("com.mivorio.dev897117.app1034306.Audio594616.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        final boolean isCurrentPlaylist = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio594616_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylist(playlist);
          setupList();
          updateControlsAfterLoad();
          if (isCurrentPlaylist) {
            playerService.setPlaylist(playlist);
            playerService.resumePosition = 0;
          }
        }
        // Stops the spinner started by expandPlaylist even when no list came back.
        stopRefreshAnimation();
      } else if ("com.mivorio.dev897117.app1034306.Audio594616.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do once the playlist is saved
      } else if ("com.mivorio.dev897117.app1034306.Audio594616.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS");
        if (status != null) {
          // The STATUS extra must name a PlaylistStatus constant, otherwise valueOf throws. Only
          // ERROR_EXPANDING needs handling, since it ends the spinner.
          PlaylistStatus error = PlaylistStatus.valueOf(status);
          switch (error) {
            case ERROR_EXPANDING: {
              stopRefreshAnimation();
            }
            break;
            default:
            break;
          }
        }
      }
    }
  }

  /**
   * Inflates the controls, wires their click handlers, restores saved dialog and status state, and
   * then obtains the playlist either directly or through the playlist manager, whose reply arrives
   * later through the broadcast receiver.
   */
  @
      Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Audio594616_activity_title);
    // The controls are a ViewStub swapped for R.layout.music_controls. With NO_ID the inflated
    // root keeps its own id, and the stub is hidden if inflation yields nothing.
    final ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
    if (controls != null) {
      controls.setLayoutResource(R.layout.music_controls);
      controls.setInflatedId(View.NO_ID);
      if (controls.inflate() == null) {
        controls.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton ctrlButton = (ImageButton)findViewById(R.id.prev);
    if (ctrlButton != null) {
      ctrlButton.setOnClickListener(this);
    }
    ctrlButton = (ImageButton)findViewById(R.id.next);
    if (ctrlButton != null) {
      ctrlButton.setOnClickListener(this);
    }
    ctrlButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (ctrlButton != null) {
      ctrlButton.setOnClickListener(this);
    }
    ctrlButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (ctrlButton != null) {
      ctrlButton.setOnClickListener(this);
    }
    trackList = (RecyclerView)findViewById(R.id.recycler);
    trackList.setHasFixedSize(true);
    trackLayoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(trackLayoutManager);
    boolean hasTrackInfoState = false;
    // Restores what onSaveInstanceState wrote. A pending track info fetch counts as open track
    // info state, just like a visible dialog.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      hasTrackInfoState = showingTrackInfo;
      lastStatusHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        hasTrackInfoState = true;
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
        setTitleText(trackTitleText);
      }
      startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    final Intent invokeIntent = getIntent();
    // Read only on first creation, so a rotation does not replay the autoplay request.
    if (invokeIntent != null && savedInstanceState == null) {
      autoPlayTrack = invokeIntent.getIntExtra("AutoPlayTrack", -1);
      invokeIntent.getBooleanExtra("fromNotification", false);
    }

    pendingAutoPlay = false;

    // When the manager is idle, expandable tracks are loaded from the saved file and other tracks
    // are built here synchronously. When it is busy, its pending broadcast will deliver the list
    // instead.
    if (Audio594616_PlaylistManager.isLoadingOrExpanding(this) == false) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio594616_track_types, R.array.Audio594616_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Max age 0 is sent while track info is open or being fetched; otherwise the file may be
        // up to 86400000 ms (24 hours) old.
        long maxAge = 0;
        if ((!showingTrackInfo && !hasTrackInfoState)) {
          maxAge = 86400000L;
        }
        loadPlaylist(maxAge);
      } else {
        // The synchronous build uses the same id, track arrays, modes and owner class as the
        // expanded one, then shows the list at once.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio594616/playlist_5";
        final Playlist.PlaylistExpander trackBuilder = expander.addTracks(this, R.array.Audio594616_track_files, R.array.Audio594616_track_titles, R.array.Audio594616_track_descriptions, R.array.Audio594616_track_types);
        trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = getRepeatMode();
        trackBuilder.ownerClassName = getClass().getName();
        playlist = trackBuilder.build();
        setupList();
      }
    } else {
      if (savedInstanceState == null) {
        // On first creation the flags are recomputed from the resources; after recreation the
        // restored values are kept.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio594616_track_types, R.array.Audio594616_track_files);
      }
      // Resumes the spinner if an expansion started earlier is still running.
      if (Audio594616_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Routes the hardware volume keys to the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Load content ad
    final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, contentAdLayout);

    // Remember the current display rotation
    WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    // Rotation at creation time, read from the default display.
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Passing -1 makes applyTintColors take the colours from the toolbar theme.
    applyTintColors(-1);
  }

  /**
   * Dialog 2 is filled from the trackInfo fields, hiding any row whose value is empty. Preparing
   * dialog 3 starts the fetch for pendingItem, whose result later replaces dialog 3 with dialog 2
   * through showTrackInfo.
   */
  @
      Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: {
        // Nothing is filled unless the dialog is meant to be showing and its view has been
        // inflated.
        if (!showingTrackInfo || trackInfoView == null) break;
        TextView tv;
        // Set the title
        tv = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
          tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        // Set the artist, or hide the field if no artist
        View line;
        // Each optional field has a heading, a divider line and a text view. All three are shown
        // with the value, or all hidden when the value is null or empty, and each view is
        // null-checked separately.
        View textHeading = trackInfoView.findViewById(R.id.artist_heading);
        line = trackInfoView.findViewById(R.id.artist_line);
        tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(trackInfoArtist);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (textHeading != null) textHeading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (tv != null) tv.setVisibility(View.GONE);
        }
        // Set the album, or hide the field if no album
        textHeading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        tv = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(trackInfoAlbum);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (textHeading != null) textHeading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (tv != null) tv.setVisibility(View.GONE);
        }
        // Set the year, or hide the field if no year
        textHeading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        tv = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(trackInfoYear);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (textHeading != null) textHeading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (tv != null) tv.setVisibility(View.GONE);
        }
        // Set the shoutcast data, or hide the field if no shoutcast data
        textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(trackInfoShoutcast);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (textHeading != null) textHeading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (tv != null) tv.setVisibility(View.GONE);
        }
        // Set the description, or hide the field if no description
        textHeading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        tv = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (tv != null) {
            tv.setText(trackInfoDescription);
            tv.setVisibility(View.VISIBLE);
            // The saved scroll offset is applied through post, so it runs after the current pass,
            // once the text has been set and laid out.
            final ScrollView a = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (a != null) {
              a.post(new Runnable() {
                public void run() {
                  a.scrollTo(0, trackInfoScrollY);
                }
              });
            }

          }
        } else {
          if (textHeading != null) textHeading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (tv != null) tv.setVisibility(View.GONE);
        }

      }
      break;
      case 3: {
        final AudioItem item = pendingItem;
        // Without an item there is nothing to fetch. The dialog is removed through a posted call
        // rather than inside its own prepare callback.
        if (item == null) {
          if (uiHandler != null) {
            uiHandler.post(new Runnable() {
              public void run() {
                removeDialog(3);
              }
            });

          }
          break;
        }
        // Live streams get server status through StreamInfoTask, unless this uri was the last one
        // to fail, in which case the dialog shows no status.
        if (item.type.isLiveStream()) {
          final String statusUri = item.uri;
          if (isNewStatus(statusUri)) {
            pendingItem = item;
            final StreamInfoTask.ItemListener delegate = new StreamInfoTask.ItemListener() {
              public void onLoaded(TrackInfo2 result) {
                showTrackInfo(item, result, null);
              }

              // Only the failing uri is recorded, and no dialog follows from here. The progress
              // dialog stays until the user cancels it.
              public void onError(String url, int code) {
                // Remember the failing status page so it isn't requested again
                lastStatusHtml = statusUri;
              }
            };
            StreamInfoTask task = new StreamInfoTask(delegate);
            currentTask = task;
            task.execute(item.uri);
          } else {
            // Known-failing stream: the dialog is shown straight away with the empty status
            // object, which setTrackInfo treats as no status.
            showTrackInfo(item, TrackInfo2.empty(), null);
          }
        } else {
          pendingItem = item;
          final TrackInfoListener delegate = new TrackInfoListener() {
            public void onTrackInfo(TrackInfo result) {
              showTrackInfo(item, null, result);
            }
          };
          // Bundled assets are read through an AssetFileDescriptor, and other items are read from
          // their uri by MetadataLoader.
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(delegate);
            currentTask = task;
            try {
              String pathName = item.uri;
              // The playlist folder, when set, prefixes the asset path. Example: folder "sounds"
              // and uri "a.mp3" open "sounds/a.mp3".
              String assetFolder = playlist != null ? playlist.folder : "Audio594616";
              if (assetFolder != null && !"".equals(assetFolder)) {
                pathName = assetFolder + "/" + pathName;
              }
              // openFd throws IOException for a missing path. The catch then clears the fetch
              // state and shows the dialog with only the item's title and description.
              AssetFileDescriptor afd = getAssets().openFd(pathName);
              task.execute(afd);
            } catch (IOException e) {
              e.printStackTrace();
              currentTask = null;
              pendingItem = null;
              if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                  public void run() {
                    removeDialog(3);
                    setTrackInfo(item, TrackInfo2.empty(), null);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });

              }
            }

          } else {
            MetadataLoader task = new MetadataLoader(delegate);
            currentTask = task;
            task.execute(item.uri);
          }
        }
      }
    }
  }

  /**
   * Can be called from the task callbacks. It clears the fetch state, then posts a swap on the UI
   * handler that removes dialog 3, fills the fields, resets the scroll and shows dialog 2.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 result, final TrackInfo tags) {
    currentTask = null;
    pendingItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        public void run() {
          removeDialog(3);
          setTrackInfo(item, result, tags);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewStatus(item.uri);
        }
      });

    }
  }

  private static String eventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Fills the fields shown by dialog 2. Artist, album and year come from the file's tags and are
   * empty for a stream; onPrepareDialog hides those rows when empty.
   */
  private void setTrackInfo(final AudioItem item, final TrackInfo2 result, final TrackInfo tags) {
    // The platform line separator joins the title parts and the status lines.
    final String separator = System.getProperty("line.separator");
    // Set title, followed by the stream title when there is one
    if (result != null && result != TrackInfo2.empty()) {
      // The result is compared by reference, so only the exact object TrackInfo2.empty() returns
      // counts as no result. getSongTitle must not be null. Example: title "Station" with stream
      // title "Song" gives "Station", a blank line, then "Song".
      final StringBuilder sb = new StringBuilder();
      // getSongTitle must not be null here. An empty song title leaves just the item title.
      if (result.getSongTitle().length() > 0) {
        sb.append(item.title).append(separator).append(separator).append(result.getSongTitle());
        trackInfoTitle = sb.toString();
        // Empties the builder before the status lines are appended.
        sb.setLength(0);
      } else {
        trackInfoTitle = item.title;
      }
      // Build the shoutcast info
      sb.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator);
      // The status block opens with an online or offline line, chosen by whether status is
      // nonzero. Then come current and unique listeners, peak, max and bitrate, each formatted
      // from the string resources, one per line and without a trailing separator.
      sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(separator);
      sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(separator);
      sb.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(separator);
      sb.append(getString(R.string.metadata_bitrate, result.bitrate));
      trackInfoShoutcast = sb.toString();
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    // Set artist
    trackInfoArtist = tags != null ? tags.artist : "";
    // Set album
    trackInfoAlbum = tags != null ? tags.album : "";
    // Set year
    trackInfoYear = tags != null ? tags.year : "";
    // Set description
    trackInfoDescription = item.description;
  }

  /**
   * Creates dialog 2, the track info alert, and dialog 3, the indeterminate fetch progress. Other
   * ids go to the base class.
   */
  @
      Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog;
    switch (id) {
      case 2: {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in trackInfoView, so onPrepareDialog and onSaveInstanceState
        // can reach its fields and scroll view.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @
              Override
          public void onClick(DialogInterface dialog, int which) {
            // Clearing the flag on OK and on cancel stops a recreated activity from showing the
            // dialog again.
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @
              Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
      }
      break;
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @
              Override
          public void onCancel(DialogInterface arg0) {
            // Cancelling the progress dialog cancels the fetch, so its callback cannot later open
            // dialog 2. With no task running, the dialog is left for its normal removal.
            if (currentTask != null) {
              currentTask.cancel(true);
              currentTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
      }
      break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * Attaches the adapter the first time or swaps the playlist into the existing one, then restores
   * the scroll position. Then it may autoplay once. autoPlayTrack takes priority over
   * pendingAutoPlay, and either one plays only if the service is stopped, or paused on a different
   * list, so playback already underway is not interrupted.
   */
  private void setupList() {
    if (trackList == null) {
      return;
    }
    if (trackList.getAdapter() == null) {
      trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio594616));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    // Autoplay needs both the list and the service; without the service the connection callback
    // handles it later.
    if (playlist == null || playerService == null) return;
    if (autoPlayTrack >= 0) {
      final boolean isCurrentPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
      final boolean shouldPlay = (playerService.isStopped() || (playerService.isPaused() && !isCurrentPlaylist));
      if (shouldPlay) {
        playTrack(autoPlayTrack);
      }
      // The request is dropped even when the service was busy, so it never fires later.
      autoPlayTrack = -1;
    } else if (pendingAutoPlay) {
      final boolean isCurrentPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
      final boolean shouldPlay = (playerService.isStopped() || (playerService.isPaused() && !isCurrentPlaylist));
      if (shouldPlay) {
        playTrack(0);
      }
    } else {
      return;
    }
    pendingAutoPlay = false;
  }

  /**
   * Plays the tapped row. A negative index, such as RecyclerView's -1 for no position, is ignored.
   */
  @
      Override
  public void onItemClick(int index) {
    if (index < 0) {
      return;
    }
    playTrack(index);
    eventName();
    getString(R.string.Audio594616_activity_title);
    Analytics.logEvent("Audio", "Play", "Audio594616");
  }

  /**
   * Marks the index as current, hands the list to the service and sends its play action with
   * TRACK_INDEX. It binds if the activity is not bound yet, otherwise it refreshes the controls.
   * It needs trackList, which onCreate sets, and does nothing when the adapter has no item at the
   * index.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(index);
    }
    if (item != null) {
      if (playerService != null) {
        playerService.setPlaylist(playlist);
        playerService.resumePosition = 0;
        // setAutoResume(false) goes with the zero resume position, so the new track plays from its
        // start.
        playerService.setAutoResume(false);
        final Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
        intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", index);
        startService(intent);
        // Forces setTitleText to look the view up again.
        titleView = null;
        // The bind started here reaches playerConnection, which calls updateControls; when already
        // bound, the controls are refreshed directly.
        if (!serviceBound) {
          bindRequested = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateControls();
        }
      }
    }
  }

  /**
   * Stores the text even when no title view exists yet, so it can be saved and compared later. The
   * view is looked up lazily and cached until onStop or playTrack clears it.
   */
  private void setTitleText(String text) {
    trackTitleText = text;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Binding delivers a ServiceBinder whose serviceRef yields the AudioService, and that reference
   * can come back null. After the controls are refreshed, the activity and the service agree on
   * which playlist object to use, and any pending autoplay request is served.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
      playerService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;
      updateControls();

      // Resumes the blink for a service already paused on this list.
      if (playerService != null && isCurrentPlaylist()) {
        if (playerService.getState() == AudioService.PlaybackState.Paused) {
          startBlinking();
        }
      }
      if (playlist != null && playerService != null) {
        Playlist servicePlaylist = playerService.getPlaylist();
        // A service with no list, or an empty one, simply takes this activity's list.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          playerService.setPlaylist(playlist);
          playerService.resumePosition = 0;
          playerService.setAutoResume(false);
        } else if (playlist.isSamePlaylist(servicePlaylist)) {
          // For the same playlist, the service's own instance is adopted so its current index and
          // shuffle order carry over, and the adapter shows that instance. A different playlist
          // leaves the service untouched.
          playlist = servicePlaylist;
          playerService.resumePosition = 0;
          playerService.setAutoResume(false);
          PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // Unlike setupList, this path plays without checking the service's state.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }
      updateControlsAfterLoad();
    }

    public void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
  };

  /**
   * The cache service first selects the shared cache file, then merges this activity's own cache
   * file into it, so the merge lands in the selected file.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheBound = true;
      cacheService.selectFile("audio_cache.dat");
      cacheService.loadAndMerge("Audio594616_cache.dat");
    }

    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      interstitial = null;
    }
  };

  /**
   * Dispatches the transport and mode buttons. Play, pause and stop need the bound service.
   * Previous and next fall back to moving the local selection when the service is on another list.
   */
  @
      Override
  public void onClick(final View v) {
    if (v == null) {
      return;
    }
    switch (v.getId()) {
      case R.id.play:
        if (playerService != null) {
          // Play hands this list to the service and starts at its current index, or at 0 when
          // there is no list.
          playerService.setPlaylist(playlist);
          playerService.resumePosition = 0;
          final Intent intent = new Intent(playerService.getPlayAction(), null, Audio594616.this, playerService.getClass());
          final int position = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", position);
          intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
          startService(intent);
          eventName();
          getString(R.string.Audio594616_activity_title);
          Analytics.logEvent("Audio", "Play", "Audio594616");
        }
      break;
      case R.id.pause:
        if (playerService != null) {
          // Pause and stop are sent as service start intents, carrying the actions the service
          // reports.
          startService(new Intent(playerService.getPauseAction(), null, Audio594616.this, playerService.getClass()));
        }
      break;
      case R.id.stop:
        if (playerService != null) {
          startService(new Intent(playerService.getStopAction(), null, Audio594616.this, playerService.getClass()));
        }
      break;
      case R.id.prev: {
        // isCurrentPlaylist already ensures playerService is non-null here. Otherwise only the
        // local selection moves and the rows are redrawn, and with no list a toast is shown.
        if (isCurrentPlaylist()) {
          startService(new Intent(playerService.getPreviousAction(), null, Audio594616.this, playerService.getClass()));
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      break;
      case R.id.next:
        if (isCurrentPlaylist()) {
          startService(new Intent(playerService.getNextAction(), null, Audio594616.this, playerService.getClass()));
        }
        else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      break;
      case R.id.indicator_shuffle: {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE, and setShuffleMode persists the choice
        // and shows the toast.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          // Only one level of shuffle
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      break;
      case R.id.indicator_repeat: {
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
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
        }
      }
      break;
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Cancels any track info fetch and drops the service reference; unbinding has already happened
   * in onStop.
   */
  @
      Override
  public void onDestroy() {
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingItem = null;
    playerService = null;
    super.onDestroy();
  }

  @
      Override
  protected void onUserLeaveHint() {
  }

  private void showMessageDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share okListener, which tells them apart by the which argument; cancelListener
    // handles dismissal with back or outside taps.
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, okListener)
        .setNegativeButton(android.R.string.cancel, okListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Builds the "listening to" text for an item. Known details are added in parentheses after the
   * title, and remote items also get their uri. With no title the uri alone is used, and with
   * neither the resource is formatted with an empty string.
   */
  private String describeItem(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        final String artist = item.artist;
        final String album = item.album;
        final String year = item.year;
        final boolean hasArtist = artist != null && artist.length() > 0;
        final boolean hasAlbum = album != null && album.length() > 0;
        final boolean hasYear = year != null && year.length() > 0;
        // Examples: artist "A" and year "1999" give "Song (A, 1999)"; album "B" and year "2001"
        // with no artist give "Song (B, 2001)"; only year "2001" gives "Song (2001)".
        if (hasArtist || hasAlbum || hasYear) {
          // Append the known details in parentheses
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // For remote items the title is followed by a space and then the uri; local items show the
        // title alone.
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        final String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Named preference file that holds the shuffle and repeat modes. It is separate from the
   * getPreferences file that stores the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev897117.app1034306.AudioActivity", 0);
  }

  /**
   * The stored mode wins. getStoredRepeatMode falls back to OFF whenever preferences exist, so the
   * chain through the playlist and the service is reached only when getPrefs returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = getStoredRepeatMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (playerService != null) {
        mode = playerService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same resolution order as getRepeatMode, with SEQUENTIAL as the stored default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = getStoredShuffleMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (playerService != null) {
        mode = playerService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private Playlist.RepeatMode getStoredRepeatMode() {
    final SharedPreferences prefs = getPrefs();
    // A stored string that is not a RepeatMode constant name makes valueOf throw.
    return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.ShuffleMode getStoredShuffleMode() {
    final SharedPreferences prefs = getPrefs();
    return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
   */
  private void restoreListPosition() {
    final SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
      final int listIndex = prefs.getInt("listIndex", 0);
      if (trackLayoutManager != null) {
        trackLayoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Stores the first fully visible row, using 0 when none is fully visible, along with the
   * playlist's playback state and current index. commit writes synchronously.
   */
  private void saveListPosition() {
    if (trackLayoutManager != null) {
      int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      final SharedPreferences prefs = getPreferences(0);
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
   * True only when a service and a list exist and the service holds the same playlist, as judged
   * by isSamePlaylist.
   */
  private boolean isCurrentPlaylist() {
    return playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
  }

  /**
   * Exactly one of play and pause is visible. Playing is forced to false when the service is on
   * another list, so this activity then offers play.
   */
  private void updatePlayPauseButtons(boolean playing) {
    playing = playing && isCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * The argument is a cached file name, resolved to a path by the cache service. A null or empty
   * name, or a missing service, gives false.
   */
  private boolean isCachedFile(String uri) {
    boolean exists = false;
    if (cacheService != null && uri != null && uri.length() > 0) {
      File file = new File(cacheService.getFilePath(uri));
      if (file.exists()) {
        exists = true;
      }
    }
    return exists;
  }

  /**
   * Example: after "u1" fails, isNewStatus("u1") is false and isNewStatus("u2") is true. A null
   * uri is never new.
   */
  private boolean isNewStatus(String uri) {
    if (uri == null) return false;
    return (!uri.equals(lastStatusHtml));
  }

  /**
   * Second step of setting a sound. With storage permission already granted it calls setAsSound at
   * once, mapping code 1 to ringtone, 2 to notification and 3 to alarm. Otherwise the code and
   * track are kept so onRequestPermissionsResult can finish, with an explaining dialog first when
   * the platform asks for a rationale.
   */
  private void requestStoragePermission(int requestCode, int trackIndex) {
    pendingPermissionRequest = requestCode;
    pendingTrackIndex = trackIndex;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio594616.this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(Audio594616.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showMessageDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @
                  Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    // The stored request code is reused, so the result callback can tell the three
                    // sound types apart.
                    ActivityCompat.requestPermissions(Audio594616.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                  }
                  break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default: {
                    // Declining clears the pending request, so a later result does not act on it.
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                  }
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @
                  Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
              }
            }
        );
      } else {
        ActivityCompat.requestPermissions(Audio594616.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      switch (requestCode) {
        case 1: {
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
        case 2: {
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
        case 3: {
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * First step when the app cannot write system settings. The user is sent to this app's write
   * settings screen with request code 50, and onActivityResult continues with the storage
   * permission if access was granted.
   */
  private void requestWriteSettings(int requestCode, int trackIndex) {
    pendingPermissionRequest = requestCode;
    pendingTrackIndex = trackIndex;
    showMessageDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @
              Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev897117.app1034306"));
                Audio594616.this.startActivityForResult(intent, 50);
              }
              break;
              case DialogInterface.BUTTON_NEGATIVE:
              default: {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @
              Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
          }
        }
    );
  }

  /**
   * Handles the return from the write settings screen. It continues the pending sound request only
   * if access is now granted and a request is still pending; otherwise the request is dropped.
   */
  @
      Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
          requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Request codes 1 to 3 come from requestStoragePermission. An empty grantResults, as after an
   * interrupted prompt, counts as denied. The pending request is cleared afterwards in every case.
   */
  @
      Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
      case 2:
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          switch (requestCode) {
            case 1: {
              setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            case 2: {
              setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            case 3: {
              setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
          }
        }
      }
      break;
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Pins share to the action bar, or removes it. Keeps the refresh item only for expandable lists,
   * and starts any spinner that was requested before the item existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareOption) {
      final MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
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
   * Repeat items act only with a playlist. Shuffle items leave handled false, so the base class
   * also receives them. Refresh saves the scroll position before the list is rebuilt.
   */
  @
      Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    final Playlist.ShuffleMode shuffleMode;
    final Playlist.RepeatMode repeatMode;
    boolean handled;
    switch (item.getItemId()) {
      case R.id.repeat_mode_single:
        handled = false;
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
      break;
      case R.id.repeat_mode_all:
        handled = false;
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
      break;
      case R.id.repeat_mode_off:
        handled = false;
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
      break;
      case R.id.shuffle_mode_on:
        handled = false;
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
      break;
      case R.id.shuffle_mode_off:
        handled = false;
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
      break;
      case R.id.stop:
        handled = true;
        if (playerService != null) {
          startService(new Intent(playerService.getStopAction(), null, Audio594616.this, playerService.getClass()));
        }
      break;
      case R.id.goto_current_track:
        handled = true;
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;
      case R.id.refresh:
        handled = true;
        saveListPosition();
        expandPlaylist();
        eventName();
        getString(R.string.Audio594616_activity_title);
        Analytics.logEvent("Audio", "Refresh", "Audio594616");
      break;
      case R.id.share: {
        // Share text is taken first from the service's now-playing text plus the uri of a remote
        // item, then from this list's current item, and finally from TrackNames for currentIndex.
        String msg = "";
        if (playerService != null && playerService.hasTrack()) {
          final String trackName = playerService.getNowPlayingText();
          if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
            msg = getString(R.string.listening_to, trackName);
          }
          AudioItem item2 = playerService.getCurrentItem();
          if (item2 != null && item2.isRemote()) {
            if (msg.length() > 0) {
              msg += " ";
            }
            msg += item2.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          final AudioItem item2 = playlist.getCurrentItem();
          msg = describeItem(item2);
        }

        if (msg.length() == 0) {
          final String trackname = TrackNames.getName(this, currentIndex);
          msg = getString(R.string.listening_to, trackname);
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(intent);
      }
      handled = true;
      break;
      default:
        handled = false;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Checks the submenu entries matching the resolved shuffle and repeat modes before the menu
   * opens; repeat defaults to the off entry.
   */
  @
      Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    final Playlist.ShuffleMode shuffleMode;
    final Playlist.RepeatMode repeatMode;
    final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        shuffleMode = getShuffleMode();
        int menuItemId = R.id.shuffle_mode_on;
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          menuItemId = R.id.shuffle_mode_off;
        }
        MenuItem shuffleSubItem = shuffleMenu.findItem(menuItemId);
        if (shuffleSubItem != null) {
          shuffleSubItem.setChecked(true);
        }
      }
    }

    final MenuItem menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        repeatMode = getRepeatMode();
        int menuItemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF:
            menuItemId = R.id.repeat_mode_off;
          break;
          case ONE_TRACK:
            menuItemId = R.id.repeat_mode_single;
          break;
          case ALL_TRACKS:
            menuItemId = R.id.repeat_mode_all;
          break;
        }
        MenuItem subMenuItem = subMenu.findItem(menuItemId);
        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Applies the mode to this list and to the service's list and persists it. When both references
   * point to one object, hasSameOrder is true after the first shuffle, so the list is not shuffled
   * twice; a separate service list with a different order gets its own shuffle.
   */
  private void setShuffleMode(final Playlist.ShuffleMode mode, String toastMessage) {
    Playlist servicePlaylist;
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    if (playerService != null) {
      servicePlaylist = playerService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        final boolean pendingShuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
        if (pendingShuffle) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * SEQUENTIAL shows the plain icon in secondaryTint, SHUFFLE keeps the current icon in tintColor,
   * and any other value takes the default branch and returns early.
   */
  private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
    ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      int colorFilter = tintColor;
      switch (mode) {
        case SEQUENTIAL:
          colorFilter = secondaryTint;
          shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        break;
        case SHUFFLE:
          colorFilter = tintColor;
        break;
        default:
          shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
          return;
      }

      shuffleIcon.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
    }
  }

  private static boolean isStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Maps a RingtoneManager type to its display name for toasts; any other type throws
   * IllegalArgumentException.
   */
  private String soundTypeName(int type) {
    int resourceId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resourceId = R.string.ringtone;
      break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resourceId = R.string.notification_sound;
      break;
      case RingtoneManager.TYPE_ALARM:
        resourceId = R.string.alarm_sound;
      break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resourceId);
  }

  /**
   * Checks run in order: external storage is mounted, the index holds an item, the item is not a
   * live stream, and for ringtones the device is a phone. Each failure shows its own toast, and a
   * passing request goes to SetRingtoneService with the item, the playlist folder and the sound
   * type.
   */
  private void setAsSound(int trackIndex, int soundType) {
    // We just check for external storage here.
    if (!isStorageMounted()) {
      Toast.makeText(Audio594616.this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null) {
      AudioItem item = null;
      if (playlist.isValidIndex(trackIndex)) {
        item = playlist.getItem(trackIndex);
      }
      if (item != null) {
        if (item.type.isLiveStream()) {
          Toast.makeText(Audio594616.this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
          return;
        }
        // We can't set a ringtone on non-phones
        if (!isPhone()) {
          if (soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Audio594616.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
      } else {
        Toast.makeText(Audio594616.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Audio594616.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Updates the service, then the local list, the icon and the stored preference, and finally
   * shows the optional toast; a null or empty message shows nothing.
   */
  private void setRepeatMode(final Playlist.RepeatMode mode, String toastMessage) {
    if (playerService != null) {
      playerService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIcon(mode);

    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * OFF shows the plain icon in secondaryTint, ONE_TRACK the repeat-one icon and ALL_TRACKS the
   * plain icon, with the final setColorFilter applying tintColor to both.
   */
  private void updateRepeatIcon(final Playlist.RepeatMode mode) {
    ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      int colorFilter = tintColor;
      switch (mode) {
        case OFF:
          colorFilter = secondaryTint;
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        break;
        case ONE_TRACK:
          colorFilter = tintColor;
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        break;
        case ALL_TRACKS:
          colorFilter = tintColor;
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        break;
        default:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        return;
      }

      repeatIcon.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * A -1 argument takes the primary text colour of the toolbar theme, and keeps the old tint when
   * the theme attribute is missing. secondaryTint is derived from the theme's secondary text
   * colour. Shuffle and repeat get secondaryTint until their update methods recolour them for the
   * active mode.
   */
  private void applyTintColors(int color) {
    if (color == -1) {
      final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
        tintColor = color;
      }
    } else {
      tintColor = color;
    }
    secondaryTint = tintColor;
    final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), tintColor);
    }
    ImageView play = (ImageView)findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView)findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(tintColor);
    }
    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(tintColor);
    }
    ImageView prev = (ImageView)findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView)findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView)findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(tintColor);
    }
  }

  /**
   * One Toast is reused and its text replaced, so rapid mode changes update the message on screen
   * instead of queueing several toasts.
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
   * Re-finds the seek bar if onStop cleared it.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Binds the player service once per start. The null checks on the receivers keep repeated starts
   * from registering twice, and onStop unregisters them and nulls the fields. The final
   * updateControls shows the idle state until the bind completes.
   */
  @
      Override
  public void onStart() {
    super.onStart();
    playerMode = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      final Intent intent = new Intent("com.mivorio.dev897117.app1034306.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
      // BIND_AUTO_CREATE creates the service if needed; playerConnection then receives it.
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev897117.app1034306.broadcast.ERROR");
      // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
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
      IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.Audio594616.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev897117.app1034306.Audio594616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev897117.app1034306.Audio594616.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev897117.app1034306.Audio594616.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev897117.app1034306.Audio594616.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    updateControls();
  }

  @
      Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @
      Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Sets retainingInstance before returning the base class's retained object.
   */
  @
      Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys match the reads in onCreate. The scroll offset is taken from the live view only while
   * dialog 2 is shown; otherwise the key is left out and onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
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

  /**
   * Saves an expandable list unless the manager is already saving or expanding it. Then it cancels
   * the cache sync, unbinds, unregisters the receivers and drops cached views, so the next onStart
   * and updateControls start fresh.
   */
  @
      Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio594616_PlaylistManager.isSavingOrExpanding(this)) {
      saveCurrentPlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound) {
      unbindService(playerConnection);
      // Resetting bindRequested lets the next onStart bind again.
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
    // Both views are looked up again on next use.
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
    stopBlinking();
  }

  /**
   * Saves the scroll position and playback state on every pause.
   */
  @
      Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    retainingInstance = false;
  }

  /**
   * Looks the view up lazily, so calls before the controls exist are ignored.
   */
  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Each entry's group id selects the action and its item id carries the row position, and
   * onContextItemSelected reads both. The ringtone entry is offered only on phones, and the info
   * entry only for a real item.
   */
  @
      Override
  public void onCreateItemContextMenu(final ContextMenu menu, int position) {
    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }
    final AudioItem audioItem = playlist.getItem(position);
    if (audioItem != null) {
      menu.setHeaderTitle(audioItem.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (showSetRingtone && isPhone()) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (showSetNotification) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (showSetAlarm) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (showShareItem) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Before API 23 no special access is needed, so writing settings counts as allowed.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(Audio594616.this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager is treated as a phone. Otherwise the device is a phone unless its
   * phone type is NONE.
   */
  private boolean isPhone() {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (tm == null) {
      return true;
    }
    return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * The group id picks the action and the item id is the row position, with -1 passed to the base
   * class. Every known group returns true even when it does nothing, for example with no playlist.
   */
  @
      Override
  public boolean onContextItemSelected(MenuItem item) {
    final int selectedGroup = item.getGroupId();
    final int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    switch (selectedGroup) {
      case 6: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            // pendingItem must be set before showDialog(3), because onPrepareDialog reads it to
            // start the fetch.
            pendingItem = audioItem;
            showDialog(3);
          }
        }
      }
      break;
      // Sound groups 1 to 3 first need write settings access, then storage permission, and both
      // routes end in setAsSound.
      case 1: {
        if (showSetRingtone) {
          if (canWriteSettings()) {
            requestStoragePermission(1, position);
          } else {
            requestWriteSettings(1, position);
          }
        }
      }
      break;
      case 2: {
        if (showSetNotification) {
          if (canWriteSettings()) {
            requestStoragePermission(2, position);
          } else {
            requestWriteSettings(2, position);
          }
        }
      }
      break;
      case 3: {
        if (showSetAlarm) {
          if (canWriteSettings()) {
            requestStoragePermission(3, position);
          } else {
            requestWriteSettings(3, position);
          }
        }
      }
      break;
      case 4: {
        if (showShareItem) {
          Intent shareIntent = null;
          if (playlist == null) {
            Toast.makeText(Audio594616.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          else {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String message = describeItem(audioItem);
              if (message.length() == 0) {
                final String trackname = TrackNames.getName(this, currentIndex);
                message = getString(R.string.listening_to, trackname);
              }

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, message);

            } else {
              Toast.makeText(Audio594616.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
      }
      break;
      case 12: {
        if (playlist == null) {
          break;
        }
        AudioItem item2 = playlist.getItem(position);
        // Group 12 queues a download only for downloadable items that are not live streams.
        // Without a bound cache service the request goes as a DOWNLOAD intent with AUTOPLAY false.
        if (item2 == null || !item2.isDownloadable() || item2.type.isLiveStream()) {
          break;
        }

        // Enqueue the track for download
        if (cacheService == null) {
          final Intent dlIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          dlIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", item2.uri);
          dlIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", false);
          startService(dlIntent);
        } else {
          cacheService.downloadFile(item2.uri);
        }
      }
      break;
      // Cancelling a download needs the bound cache service; group 13 does nothing without it.
      case 13: {
        if (playlist == null || cacheService == null) {
          break;
        }
        AudioItem item2 = playlist.getItem(position);
        if (item2 == null) break;
        cacheService.cancelDownload(item2.uri);
      }
      break;
      case 19: {
        if (playlist == null) {
          break;
        }
        AudioItem item2 = playlist.getItem(position);
        if (item2 == null) {
          break;
        }
        // Group 19 deletes the cached copy, through the bound service or a DELETE intent.
        if (cacheService == null) {
          final Intent dlIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          dlIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", item2.uri);
          startService(dlIntent);
        } else {
          cacheService.deleteItem(item2.uri);
        }
      }
      break;
      // Group 11 downloads and then plays. The cache service fires the callback PendingIntent when
      // the download ends, which starts AudioService's play action for this position and playlist.
      case 11: {
        if (playlist == null) {
          break;
        }
        AudioItem item2 = playlist.getItem(position);
        if (item2 == null) {
          break;
        }
        if (item2.isDownloadable() && !item2.type.isLiveStream()) {
          // Each PendingIntent gets a fresh request code from IdGenerator.next. PendingIntent
          // matching ignores extras, so reusing a code with flags 0 would return an earlier
          // PendingIntent still carrying its old track index and title.
          int requestId = IdGenerator.next();
          final Playlist pl = playlist;
          final String title = item2.title;
          // Intent that starts playback once the download is done
          final Intent playIntent = new Intent("com.mivorio.dev897117.app1034306.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", position);
          playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
          if (pl != null) {
            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_ID", pl.id);
          }
          playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_MANAGER_PREFIX", Audio594616_PlaylistManager.getPrefix());
          if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TITLE", title);
          }
          // The load intent is wrapped in a PendingIntent, so the playback service can reload this
          // playlist file before it plays.
          final Intent loadIntent = Audio594616_PlaylistManager.createLoadIntent(this, "Audio594616_playlist.json");
          playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          final PendingIntent callback = PendingIntent.getService(this, requestId, playIntent, 0);
          // A null PendingIntent means nothing can be queued, so a toast reports it.
          if (callback != null) {
            if (cacheService != null) {
              cacheService.download(item2.uri, false, true, callback);
            } else {
              final Intent dlIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              dlIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", item2.uri);
              dlIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", true);
              dlIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT", callback);
              startService(dlIntent);
            }
            eventName();
            getString(R.string.Audio594616_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio594616");
          } else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
      // Groups 14 and 15 both just play the row.
      case 14:
      case 15: {
        playTrack(position);
        eventName();
        getString(R.string.Audio594616_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio594616");
      }
      break;
      // Pause, stop and restart (groups 16 to 18) act on the service only when the row is the
      // current track of the list the service is playing.
      case 16: {
        if (playerService == null || playlist == null) {
          break;
        }

        final Playlist servicePlaylist = playerService.getPlaylist();
        final boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
          playerService.resumePosition = 0;
          playerService.setAutoResume(false);
          final Intent intent = new Intent(playerService.getPauseAction(), null, Audio594616.this, playerService.getClass());
          startService(intent);
        }
      }
      break;
      case 17: {
        if (playerService == null || playlist == null) {
          break;
        }

        final Playlist servicePlaylist = playerService.getPlaylist();
        final boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
          playerService.resumePosition = 0;
          playerService.setAutoResume(false);
          final Intent intent = new Intent(playerService.getStopAction(), null, Audio594616.this, playerService.getClass());
          startService(intent);
        }
      }
      break;
      case 18: {
        if (playerService == null || playlist == null) {
          break;
        }

        final Playlist servicePlaylist = playerService.getPlaylist();
        final boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
        boolean listChanged = false;
        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
          playerService.resumePosition = 0;
          playerService.setAutoResume(false);
          playerService.seekTo(0);
          listChanged = true;
        }
        // Restart also clears the item's saved progress in the cache, and the list is redrawn only
        // if something changed.
        if (cacheService != null) {
          cacheService.setItemProgress(playlist.getUri(position), 0);
          listChanged = true;
        }
        if (listChanged) {
          final RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }
}
