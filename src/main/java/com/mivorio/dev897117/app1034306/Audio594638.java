/*
 * Runs an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and controls playback by sending action intents to AudioService while also
 * binding to it to read its state. Local broadcasts from the player service and the playlist
 * manager service go to the inner receivers, which replace the playlist, refresh the transport
 * controls, seek bar and title, and redraw the rows. The activity's playlist and the service's
 * playlist are kept in step through isSamePlaylist checks, mergeWithService and setPlaylist, and
 * most control updates apply only when the two are the same playlist. Receivers are registered and
 * the service is bound in onStart, and both are released in onStop, so code that uses the service
 * must allow playerService to be null. Row actions that set a track as ringtone, notification or
 * alarm sound park the menu group and row in pendingPermissionRequest and pendingPosition while
 * write-settings and storage access are obtained.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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
 * The activity is its own row click, row context-menu and view click listener, so the adapter and
 * all transport buttons route into the same handlers and share this instance's state.
 */
public class Audio594638 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one policy object; shouldShowAds asks it
     * whether ads may appear here.
     */
    private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();

    /**
     * Lower-cases the category before appending the suffix, so "Audio" yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Registered on the local broadcast manager in onStart and removed in onStop. It mirrors the
     * player service's state, position, title and errors onto the controls, and ignores everything
     * while the service holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts that concern another playlist must not move this screen's seek bar or
            // title, so they are dropped before any action is examined.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.STATE");
                intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException when the extra names no
                // PlaybackState constant, and NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                // A new track is starting: the title is taken from the service and the seek bar
                // and time text are reset to zero before the first position broadcast arrives.
                case Preparing:
                    if (playerService != null) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }
                    // Passing true asks for the pause button, but updatePlayPauseButtons still
                    // shows play unless this list is the service's list.
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                // updatePlaybackUi re-reads duration, position and title from the bound service
                // and starts the one-second progress poll because the service now reports playing.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // Paused starts the blinker, which flips the current-time view on each tick; every
                // other state calls stopBlinking so the time stays visible.
                case Paused:
                    updatePlayPauseButtons(false);

                    if (blinkController != null) {
                        blinkController.start();
                    }
                    break;

                // onStop clears the cached seek bar, so it is looked up again here before being
                // reset to zero.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");

                    updatePlayPauseButtons(false);

                    stopBlinking();
                    // The title is blanked only when it is set and is not already the no-track
                    // string; a no-track title is left as it is.
                    if (trackTitleText != null
                            && !trackTitleText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }

                // Runs after every state broadcast, including states the switch does not handle,
                // so the rows redraw with the new playback state. trackList is set in onCreate and
                // is relied on here without a check.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED".equals(action)) {
                // The same integer from the broadcast sets the seek bar progress and, through
                // TimeFormatter, the current-time text, so the bar's max from getDuration must be
                // in the same unit.
                if (seekBar != null) {
                    int secs = intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(secs);
                    String timeString = TimeFormatter.format(secs);
                    setCurrentTime(timeString);
                }

            } else if ("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent
                        .getStringExtra("com.mivorio.dev897117.app1034306.extra.NOW_PLAYING_TEXT");

                // A missing or empty text falls back to the no-track string. A real text is
                // replaced by an empty title when the service is stopped and the screen shows a
                // title other than no-track.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (playerService != null
                            && playerService.getState() == AudioService.PlaybackState.Stopped
                            && trackTitleText != null
                            && !trackTitleText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);

            } else if ("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.

            } else if ("com.mivorio.dev897117.app1034306.broadcast.ERROR".equals(action)) {
                // The error message replaces the track title; a broadcast without a message leaves
                // the title unchanged.
                String errorText = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Reconciles each playlist row with the cache service's records on a background thread and
     * returns whether any record changed, so onPostExecute redraws the rows only when needed. The
     * activity field must be set before execute, since every step reads the activity's playlist,
     * cacheService and playerService through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio594638 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Stays false when there is no playlist or no cache service, so onPostExecute then
            // does nothing.
            boolean dataChanged = false;

            // Two loops follow: with a bound player the current row's playing, streaming or paused
            // state is also written; without one only the pinned and downloaded records are
            // checked.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean allowSdCache = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.playerService != null) {
                    boolean isPlayingCurrentList = activity.playlist
                            .isSamePlaylist(activity.playerService.getPlaylist());
                    AudioItem currentItem;
                    // The empty item only appears when this list is not the service's, and every
                    // later use of isCurrentItem is paired with isPlayingCurrentList, so the
                    // result of that comparison never changes what the loop does.
                    if (isPlayingCurrentList) {
                        currentItem = activity.playerService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked before each row so cancel(true) from onStop ends the loop early;
                        // records already changed stay changed and the result still reflects them.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentItem);

                            // Only rows with a cache record are reconciled here; rows without one
                            // skip straight to the current-track check below.
                            if (activity.cacheService.isInCache(fromUri)) {
                                CacheItem ci = activity.cacheService.getItem(fromUri);
                                // fileExists is also false when SD caching is disabled or the file
                                // name is empty, so turning the cache off unpins every pinned row
                                // on the next sync.
                                if (ci.pinned) {
                                    // Clear the flag when the cached file is gone.
                                    boolean fileExists = allowSdCache
                                            && activity.cacheService != null
                                            && ci.fileName != null
                                            && ci.fileName.length() > 0
                                            && new File(
                                                    activity.cacheService.getFilePath(ci.fileName))
                                                    .exists();
                                    if (!fileExists) {
                                        dataChanged = true;
                                        activity.cacheService.setItemFlag(fromUri,
                                                false);
                                    }

                                } else {
                                    // Either branch below changes the record, so an unpinned
                                    // DOWNLOADED record always sets dataChanged and triggers a
                                    // redraw.
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Mark as cached if the file exists, otherwise reset the state.
                                        boolean fileExists = allowSdCache
                                                && activity.cacheService != null
                                                && ci.fileName != null
                                                && ci.fileName.length() > 0
                                                && new File(
                                                        activity.cacheService.getFilePath(ci.fileName))
                                                        .exists();

                                        if (fileExists) {
                                            activity.cacheService.setItemFlag(fromUri,
                                                    true);
                                        } else {
                                            activity.cacheService.setItemState(fromUri,
                                                    CacheItem.CacheState.NONE);
                                        }

                                        dataChanged = true;
                                    }
                                }

                                // ci.state is the state read before the calls above. Auto-download
                                // starts only QUEUED records whose item is downloadable and not a
                                // live stream.
                                CacheItem.CacheState cacheState = ci.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {

                                    // A record left in PLAYING or STREAMING for a row that is not
                                    // the service's current track, or on a list the service is not
                                    // playing, is moved back to STOPPED.
                                    if (!isPlayingCurrentList || !isCurrentItem) {
                                        activity.cacheService.setItemState(fromUri,
                                                CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }

                            // The current row's record is then overwritten from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                            // service writes nothing. This runs even when the row had no cache
                            // record.
                            if (isPlayingCurrentList && isCurrentItem) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setItemState(fromUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(fromUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setItemState(fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player there is no current track, so only the pinned and
                    // downloaded checks run; PLAYING or STREAMING records keep their state here.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;

                            if (activity.cacheService.isInCache(fromUri)) {
                                CacheItem ci = activity.cacheService.getItem(fromUri);
                                if (ci.pinned) {
                                    // Clear the flag when the cached file is gone.
                                    boolean fileExists = allowSdCache
                                            && activity.cacheService != null
                                            && ci.fileName != null
                                            && ci.fileName.length() > 0
                                            && new File(
                                                    activity.cacheService.getFilePath(ci.fileName))
                                                    .exists();
                                    if (!fileExists) {
                                        dataChanged = true;
                                        activity.cacheService.setItemFlag(fromUri,
                                                false);
                                    }
                                } else {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Mark as cached if the file exists, otherwise reset the state.
                                        boolean fileExists = allowSdCache
                                                && activity.cacheService != null
                                                && ci.fileName != null
                                                && ci.fileName.length() > 0
                                                && new File(
                                                        activity.cacheService.getFilePath(ci.fileName))
                                                        .exists();
                                        if (fileExists) {
                                            activity.cacheService.setItemFlag(fromUri,
                                                    true);
                                        } else {
                                            activity.cacheService.setItemState(fromUri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean; onPostExecute casts it back.
            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean didChange = (Boolean) result;
            if (!isCancelled() && didChange && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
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

    /**
     * Handles results from the playlist manager service: a loaded or expanded list replaces this
     * activity's playlist, a missing saved list starts an expansion, and an expansion error stops
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev897117.app1034306.Audio594638.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, because afterwards
                // isSamePlaylist would compare against the new object. A service with no playlist
                // counts as playing this one, so it is handed the new list.
                boolean isPlayingCurrentPlaylist = playerService != null
                        && (playerService.getPlaylist() == null
                        || playerService.getPlaylist().isSamePlaylist(playlist));

                // Cache repeat and shuffle settings before replacing
                // playlist object
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                // The loaded list is read from the manager's static current playlist; when that is
                // null the broadcast changes nothing on this screen.
                Playlist memoryPlaylist = Audio594638_PlaylistManager.getCurrentPlaylist();

                if (memoryPlaylist != null) {
                    playlist = memoryPlaylist;

                    // Both getters read the saved player preferences first, so the saved shuffle
                    // and repeat choices override whatever modes the loaded list carried.
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Aligns the new list's current index and playback state with the service
                    // before the adapter is given the new list.
                    mergeWithService(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back through the manager; the expanded branch
                    // below skips this, because expandPlaylist already asked the manager to save
                    // after expanding.
                    savePlaylist();

                    // The service takes the same object, so later index and mode changes on this
                    // screen apply to the list it plays.
                    if (isPlayingCurrentPlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.resumePosition = 0;
                    }

                    updatePlaybackUi();

                    // updatePlaybackUi never starts the blinker, so a paused service has it
                    // restarted here after the list swap.
                    if (playerService != null && isPlayingCurrentPlaylist()
                            && playerService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev897117.app1034306.Audio594638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so the track arrays are expanded from scratch and
                // the spinner is shown.
                expandPlaylist();
            } else if ("com.mivorio.dev897117.app1034306.Audio594638.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isPlayingCurrentPlaylist = playerService != null
                        && (playerService.getPlaylist() == null
                        || playerService.getPlaylist().isSamePlaylist(playlist));

                // Cache repeat and shuffle settings before replacing
                // playlist object
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist memoryPlaylist = Audio594638_PlaylistManager.getCurrentPlaylist();
                if (memoryPlaylist != null) {
                    playlist = memoryPlaylist;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    mergeWithService(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingCurrentPlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.resumePosition = 0;
                    }
                }

                // Runs whether or not a list arrived, so the spinner started by expandPlaylist
                // stops once expansion finishes.
                hideRefreshProgress();
            } else if ("com.mivorio.dev897117.app1034306.Audio594638.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev897117.app1034306.Audio594638.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Enum valueOf throws if the status is not a PlaylistStatus constant; of the valid
                // statuses only ERROR_EXPANDING has an effect, stopping the spinner.
                String statusString = intent
                        .getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Background colour last applied to the music controls bar by applyColors; a bgColor of -1
     * leaves it unchanged.
     */
    private int accentColor;

    /**
     * Mirrors the text set through setTrackTitle. It is compared with the no-track string to
     * decide whether the service's now-playing text should overwrite it, and is saved as
     * StatusText.
     */
    private String trackTitleText;
    /**
     * Set when the player binding connects and cleared in onDestroy; it stays null until the first
     * connection, so callers check it first.
     */
    private AudioService playerService;
    private AudioCacheService cacheService;

    /**
     * Local broadcast manager that registers the three receivers in onStart and unregisters them
     * in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while registered, which lets onStart skip a second
     * registration and onStop unregister only what exists.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated body of the track-info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Passed to TrackNames.getName to build fallback share text when no track text is available.
     */
    int currentIndex = -1;
    /**
     * Scroll offset of the track-info description, saved in onSaveInstanceState and reapplied
     * after the dialog is filled.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's contents, filled by showTrackInfo and saved and
     * restored so a recreated activity can redraw the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; set before the progress dialog is shown, cleared when
     * results arrive or the fetch is cancelled, and saved as GettingTrackInfo so a recreated
     * activity prepares the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Running info task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Compared by isNewStatus with a live stream's URI and saved and restored as LastBad7Html;
     * volatile because it may be read from task callbacks.
     */
    volatile String lastStatusHtml;
    /**
     * True when the track arrays must be expanded by the playlist manager; it chooses between
     * loading through the manager and building the list directly in onCreate, and makes onStop
     * save the list.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next bind or list refresh plays row 0; onCreate starts it as false.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when the framework asks for a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Found in onCreate and used without null checks in several places afterwards.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * Null before the options menu exists or when the refresh item was removed;
     * showRefreshProgress then records the request in startProgressPending instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner and clears it, and it survives recreation through the saved state.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh action in the options menu; set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; cleared by its OK button or cancel,
     * and saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * The list shown on this screen; replaced on load, expansion and service binding, and shared
     * by reference with the service after setPlaylist.
     */
    private Playlist playlist;
    /**
     * -1 means no parked action. Otherwise this holds the menu group (1 to 3) and pendingPosition
     * holds the row position.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Created lazily by showToast and reused, so shuffle and repeat messages update one Toast
     * object.
     */
    private Toast toast = null;

    /**
     * Tint for the transport buttons and time text; applyColors replaces the start value, and
     * secondaryTint is derived from it.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when they are off, derived from tintColor in
     * applyColors.
     */
    private int secondaryTint = 0xdfffffff;

    /**
     * serviceBound is true between connection and unbind; bindRequested stops onStart from issuing
     * a second bindService while one is already requested. onStop clears both together.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches for the row context menu and the share action; all are on in this activity.
     */
    private boolean showSetRingtone = true;
    private boolean showSetNotification = true;
    private boolean showSetAlarm = true;
    private boolean showContextShare = true;
    private boolean showShareOption = true;

    /**
     * seekBar and titleView are cached views that onStop clears, so they are looked up again after
     * the activity restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Visibility the next blinker tick applies to the current-time view; it flips on every tick.
     */
    private boolean blinkVisible = false;

    private CacheHolder interstitial;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row to play once the service binds or the list is refreshed, taken from the AutoPlayTrack
     * extra on a fresh start; -1 means no autoplay.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for the player service: adopts the service object, starts blinking if paused,
     * reconciles playlists, runs any autoplay, then refreshes the shuffle and repeat indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the service read through serviceRef;
            // playerService is checked for null below before it is used.
            playerService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            if (playerService != null) {
                if (isPlayingCurrentPlaylist()
                        && playerService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // A non-empty service list for the same playlist replaces this one, so both sides
            // share one object; an empty or absent service list is replaced by this one.
            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                // A non-empty service list for a different playlist is left alone, so the service
                // keeps playing its own list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        playerService.resumePosition = 0;
                        playerService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) trackList
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    playerService.setPlaylist(playlist);
                    playerService.resumePosition = 0;
                    playerService.setAutoResume(false);
                }

                // An explicit AutoPlayTrack row wins over pendingAutoPlay, and both are cleared so
                // autoplay happens once; e.g., AutoPlayTrack 3 plays row 3 and resets the field to
                // -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Now the service is bound, update shuffle/repeat UI
            // indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; playerService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; on connect the service is pointed at the shared
     * audio_cache.dat file and this screen's own cache file is then merged in, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio594638_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            interstitial = null;
        }
    };
    /**
     * True between connection and disconnection of the cache service.
     */
    private boolean cacheBound;

    /**
     * Each tick flips the current-time view between visible and invisible; stopBlinking stops the
     * ticks and forces the view back to visible.
     */
    private Blinker blinkController = new Blinker(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself after 1000 ms only while the service is
     * playing, so polling ends on its own when playback stops or pauses.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int secs = playerService.getPosition();
                    String timeString;

                    // A position of -1 is written to the bar as is, while the text shows 0:00.
                    if (secs != -1) {
                        seekBar.setProgress(secs);
                        timeString = TimeFormatter.format(secs);
                    } else {
                        seekBar.setProgress(secs);
                        timeString = "0:00";
                    }

                    setCurrentTime(timeString);

                    boolean playing = playerService.isPlaying();

                    if (playing) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio594638_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Builds the long-press menu for one row. Each item's group id names the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and its item id carries the row position, which
     * onContextItemSelected reads back; e.g., ringtone on row 5 is group 1, id 5. An invalid
     * position gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null
                && playlist.isValidIndex(position)) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with a phone radio; isPhoneCapable treats a
            // missing TelephonyManager as capable.
            if (showSetRingtone && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showContextShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static policy with the placement name "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isAllowed(this,
                "none");
    }

    /**
     * A bgColor of -1 keeps the controls bar colour; the foreground overload always runs, and
     * there -1 means the tint comes from the toolbar theme.
     */
    @Override
    protected final void applyColors(int bgColor, int fgColor) {
        if (bgColor != -1) {
            accentColor = bgColor;
            LinearLayout lin = (LinearLayout) findViewById(R.id.music_controls);
            if (lin != null) {
                lin.setBackgroundColor(accentColor);
            }
        }

        applyColors(fgColor);
    }

    /**
     * A tap plays the row at once and logs a Play event under the Audio category; negative
     * positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getString(R.string.Audio594638_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio594638");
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
    protected void onUserLeaveHint() {
    }

    /**
     * Returns from the system write-settings page. If writing is now allowed, the parked request
     * continues to the storage permission step in prepareSetSound, which clears it; otherwise the
     * parked request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Write_Settings_Request) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                // Both parked values must be set; a result without a parked request does nothing.
                if (pendingPermissionRequest != -1 && pendingPosition != -1) {
                    prepareSetSound(pendingPermissionRequest, pendingPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons send action intents to the service rather than calling it directly; prev
     * and next only move this list's selection when another playlist is playing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands the service this list and starts the track at the list's current index, or 0
        // when there is no list; nothing happens before the service is bound.
        if (id == R.id.play) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.resumePosition = 0;

                Intent i = new Intent(
                        playerService.getPlayAction(), null, this,
                        playerService.getClass());
                // This local shadows the currentIndex field, which is not changed here.
                int currentIndex = 0;

                if (playlist != null) {
                    currentIndex = playlist.getCurrentIndex();
                }

                i.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX",
                        currentIndex);
                i.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE",
                        0);
                startService(i);

                getEventName();
                getString(R.string.Audio594638_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio594638");
            }
        } else if (id == R.id.pause) {
            if (playerService != null) {
                Intent i = new Intent(
                        playerService.getPauseAction(), null, this,
                        playerService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (playerService != null) {
                Intent i = new Intent(
                        playerService.getStopAction(), null, this,
                        playerService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            // With another playlist playing, prev and next step this list's selection and redraw
            // the rows without starting playback; with no list a toast explains why nothing
            // happened.
            if (isPlayingCurrentPlaylist()) {
                Intent i = new Intent(
                        playerService.getPreviousAction(), null, this,
                        playerService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast toast = Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent i = new Intent(
                        playerService.getNextAction(), null, this,
                        playerService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast toast = Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and any mode other than SEQUENTIAL
            // switches back to SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    /**
     * Dispatches on group id, with the item id holding the row position: 1 to 3 set a sound, 4
     * shares, 6 opens track info, and 11 to 19 are cache and playback actions. Cases that only
     * build the intent i have it started as a service after the switch; unknown groups and an id
     * of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id != -1) {
            int groupId = item.getGroupId();

            if (groupId != 6) {
                Intent i = null;

                switch (groupId) {
                case 1:
                    // Sound actions first need write-settings access; without it the group and row
                    // are parked and the user is asked to grant it in system settings.
                    if (showSetRingtone) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            prepareSetSound(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;

                case 2:
                    if (showSetNotification) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            prepareSetSound(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;

                case 3:
                    if (showSetAlarm) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            prepareSetSound(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;

                case 4:
                    // Share sends the row's listening text as plain text; a missing list or item
                    // shows an error toast instead.
                    if (showContextShare) {
                        Intent shareIntent = null;
                        Toast toast;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String listeningHaikuText = getListeningText(audioItem);
                                if (listeningHaikuText.length() == 0) {
                                    listeningHaikuText = getString(
                                            R.string.listening_to,
                                            TrackNames.getName(this, currentIndex));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                        listeningHaikuText);
                            } else {
                                int error = R.string.error_could_not_get_selected_item;
                                toast = Toast.makeText(this, error,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            int error = R.string.error_no_playlist;
                            toast = Toast.makeText(this, error,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so it
                            // is not matched with an earlier PendingIntent built from an equal
                            // intent.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // Download-then-play: the play intent names this row, the playlist id,
                            // the manager prefix and the title, and carries a PendingIntent that
                            // loads the saved playlist JSON.
                            Intent playIntent = new Intent("com.mivorio.dev897117.app1034306.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio594638_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio594638_PlaylistManager.createLoadIntent(this,
                                    "Audio594638_playlist.json");
                            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);

                            // The wrapped play intent is handed to the download, either through
                            // the bound cache service or through a DOWNLOAD intent with autoplay
                            // requested.
                            if (pendingPlayIntent != null) {
                                // Download through the bound cache service if there is one,
                                // otherwise let the service start the download.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT",
                                            pendingPlayIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getString(R.string.Audio594638_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio594638");
                            } else {
                                Toast toast = Toast.makeText(
                                        Audio594638.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            // Download only, with autoplay off: without a bound cache service the
                            // DOWNLOAD intent is started after the switch; otherwise the service
                            // downloads directly.
                            if (cacheService == null) {
                                i = new Intent(
                                        "com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI",
                                        audioItem.uri);
                                i.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY",
                                        false);
                            } else {
                                cacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it the action does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(id);

                    getEventName();
                    getString(R.string.Audio594638_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio594638");
                    break;

                case 16:
                    if (playerService != null && playlist != null) {
                        // Pause and stop act only when this row is the current track of the list
                        // the service is playing; otherwise i stays null and nothing is sent.
                        boolean playingThis = playlist
                                .isSamePlaylist(playerService.getPlaylist())
                                && playlist.isCurrentIndex(id);
                        if (playingThis) {
                            playerService.resumePosition = 0;
                            playerService.setAutoResume(false);
                            i = new Intent(playerService.getPauseAction(), null,
                                    this, playerService.getClass());
                        }
                    }
                    break;

                case 17:
                    if (playerService != null && playlist != null) {
                        boolean playingThis = playlist
                                .isSamePlaylist(playerService.getPlaylist())
                                && playlist.isCurrentIndex(id);
                        if (playingThis) {
                            playerService.resumePosition = 0;
                            playerService.setAutoResume(false);
                            i = new Intent(playerService.getStopAction(), null,
                                    this, playerService.getClass());
                        }
                    }
                    break;

                case 18:
                    if (playerService != null && playlist != null) {
                        boolean playingThis = playlist
                                .isSamePlaylist(playerService.getPlaylist())
                                && playlist.isCurrentIndex(id);
                        // Restart: the playing row seeks to 0, and the row's stored cache progress
                        // is set to 0 whether or not it is playing; the rows redraw when anything
                        // changed. Without a bound service nothing happens.
                        boolean changed = false;
                        if (playingThis) {
                            playerService.resumePosition = 0;
                            playerService.setAutoResume(false);
                            playerService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(id),
                                        0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(id),
                                    0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                i = new Intent(
                                        "com.mivorio.dev897117.app1034306.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI",
                                        audioItem.uri);
                            } else {
                                cacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
                }

                // Intents built by the cache and playback cases are started here, once.
                if (i != null) {
                    startService(i);
                }
            } else {
                // Track info: the item is parked in pendingItem and showing the progress dialog
                // makes onPrepareDialog start the fetch for it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(Dialog_Get_Track_Info);
                    }
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates the control bar, wires the buttons and list, restores dialog and title state, then
     * either has the manager load an expandable playlist or builds a fixed one from the track
     * arrays directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio594638_activity_title);

        // The bar comes from a ViewStub; NO_ID makes the inflated view keep the id from its own
        // layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached for updatePlayPauseButtons; the other buttons are only found
        // to attach this click listener.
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

        ImageButton butn = (ImageButton) findViewById(R.id.prev);
        if (butn != null) {
            butn.setOnClickListener(this);
        }

        butn = (ImageButton) findViewById(R.id.next);
        if (butn != null) {
            butn.setOnClickListener(this);
        }

        butn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (butn != null) {
            butn.setOnClickListener(this);
        }

        butn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (butn != null) {
            butn.setOnClickListener(this);
        }

        // Set once here; later code calls getAdapter on it without a null check.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        boolean resumingFailedStatus = false;
        // Keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastStatusHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem means an info fetch was under way; together with
            // showingTrackInfo it selects a max age of 0 instead of one day for the load below.
            resumingFailedStatus = pendingItem != null;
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
        }
        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreating the activity does not play
        // the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is idle, an expandable list is loaded from its JSON file, and a fixed
        // list is built here and shown at once.
        if (!Audio594638_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio594638_track_types,
                            R.array.Audio594638_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Worked value: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it is 0 when the
                // info dialog was showing or an info fetch was pending.
                long maxAge = !(showingTrackInfo || resumingFailedStatus) ? 24 * 60 * 60 * 1000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // The fixed list gets the same id, load mode, saved modes and owner class as the
                // expansion in expandPlaylist, so both paths describe one playlist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio594638/playlist_26";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(
                        this,
                        R.array.Audio594638_track_files,
                        R.array.Audio594638_track_titles,
                        R.array.Audio594638_track_descriptions,
                        R.array.Audio594638_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is still loading or expanding. Expandability is recomputed only on a fresh
            // start, because a recreated activity restored both flags from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                R.array.Audio594638_track_types,
                                R.array.Audio594638_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Only an expansion shows the spinner; a load in progress does not.
            if (Audio594638_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the rotation at creation time.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes the tint come from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Creates each track-info dialog once per id; their content is set in onPrepareDialog, which
     * runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case Dialog_Track_Info: {
            LayoutInflater inflater = LayoutInflater.from(Audio594638.this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing showingTrackInfo stops onSaveInstanceState and
                            // onPrepareDialog from treating the dialog as open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                    .create();
            break;
        }

        case Dialog_Get_Track_Info: {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch and removes the dialog so the next
            // request builds and prepares a new one; with no running task the cancel does nothing
            // here.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(Dialog_Get_Track_Info);
                    }
                }
            });
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share is forced into the action bar; refresh stays only when needRefreshAction is set, and a
     * spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareOption) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem
                        .setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;

        playerService = null;

        super.onDestroy();
    }

    /**
     * Items left unhandled, including both shuffle items even after they act, are also passed to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
        case R.id.stop: {
            if (playerService != null) {
                Intent i = new Intent(
                        playerService.getStopAction(), null, this,
                        playerService.getClass());
                startService(i);
            }
            break;
        }

        case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    null);
            handled = false;
            break;
        }

        case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    null);
            handled = false;
            break;
        }

        // Repeat items act only with a playlist; without one they fall through to the superclass.
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        null);
            } else {
                handled = false;
            }
            break;
        }

        case R.id.repeat_mode_off: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF,
                        null);
            } else {
                handled = false;
            }
            break;
        }

        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        null);
            } else {
                handled = false;
            }
            break;
        }

        // Saves the scroll position first, because expandPlaylist replaces the list and
        // refreshPlaylistView later restores the saved row.
        case R.id.refresh: {
            saveListState();
            expandPlaylist();

            getEventName();
            getString(R.string.Audio594638_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio594638");
            break;
        }

        // Always shows the no-current-track toast.
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        }

        // Share text prefers the service's now-playing text, with a remote item's URI appended
        // after a space; without a track it uses the list's current item; if both give nothing, a
        // name from TrackNames is used.
        case R.id.share: {
            String listeningText = "";

            // E.g., now-playing text T for a remote item with URI U gives the listening_to text
            // for T, a space, then U.
            if (playerService != null && playerService.hasTrack()) {
                String trackName = playerService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0 &&
                        !trackName.equals(getString(R.string.no_track))) {
                    listeningText = getString(R.string.listening_to,
                                    trackName);
                }

                AudioItem currentItem = playerService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }

                    listeningText += currentItem.uri;
                }
            } else if (playlist != null) {
                // A current index of -1 means no item is selected, and the text stays empty.
                if (playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    String text = getListeningText(audioItem);

                    if (text.length() > 0) {
                        listeningText += text;
                    }
                }
            }

            // The listening_to fallback is used whenever the text above is still empty.
            if (listeningText == null || listeningText.length() == 0) {
                listeningText = getString(
                        R.string.listening_to,
                        TrackNames.getName(this, currentIndex));
            }

            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    listeningText);
            startActivity(sendIntent);
            break;
        }

        default: {
            handled = false;
            break;
        }
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Formats an item as title followed by album, artist and year in brackets, using only the
     * non-empty ones; a remote item gets its URI appended, and an item without a title uses its
     * URI alone. The result is always wrapped in the listening_to string.
     */
    private String getListeningText(AudioItem audioItem) {
        String listeningHaikuText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            if (title != null && title.length() > 0) {
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // E.g., title A, artist B, year Y and no album give "A (B, Y)"; title A alone
                // gives "A".
                if (hasAlbum || hasArtist || hasYear) {
                    listeningHaikuText = title + " (";
                    if (hasAlbum) {
                        listeningHaikuText += album;
                        if (hasArtist) {
                            listeningHaikuText += ", " + artist;
                        }
                        if (hasYear) {
                            listeningHaikuText += ", " + year;
                        }
                    } else if (hasArtist) {
                        listeningHaikuText += artist;
                        if (hasYear) {
                            listeningHaikuText += ", " + year;
                        }
                    } else {
                        // Reached only when the year is the only non-empty field.
                        listeningHaikuText += year;
                    }

                    listeningHaikuText += ")";
                } else {
                    listeningHaikuText = title;
                }

                if (audioItem.isRemote()) {
                    if (listeningHaikuText.length() > 0) {
                        listeningHaikuText += " ";
                    }

                    listeningHaikuText += audioItem.uri;
                }
            } else {
                // Without a title the URI is used as is; an empty or null URI leaves the text
                // empty.
                String bookFilename = audioItem.uri;

                if (bookFilename != null && bookFilename.length() > 0) {
                    listeningHaikuText = audioItem.uri;
                }
            }
        }
        // Even a null item yields the listening_to text with an empty argument.
        return getString(R.string.listening_to,
                listeningHaikuText);
    }

    /**
     * Saves the scroll row and playback state on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * For the info dialog, fills each section and hides heading, divider and text together when a
     * value is empty. For the progress dialog, starts the fetch for pendingItem: stream statistics
     * for live streams, asset tags for bundled files and MetadataLoader for other URIs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == Dialog_Track_Info) {
            // Filled only while showingTrackInfo is set; otherwise the dialog keeps its previous
            // contents.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        titleView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleView.setText(trackInfoTitle);
                    }
                }

                // Artist, album, year, stream statistics and description each follow the same
                // pattern: shown with text when non-empty, all three views GONE otherwise.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted to the view's queue so it runs after the current
                        // pass, restoring the offset saved in onSaveInstanceState.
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
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == Dialog_Get_Track_Info) {
            // Without a parked item there is nothing to fetch, so the progress dialog is removed
            // through the handler.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // When isNewStatus is false for this stream, the network fetch is skipped and
                    // the dialog opens with no statistics.
                    boolean notSameError = isNewStatus(audioItem.uri);
                    if (notSameError) {
                        pendingItem = audioItem;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoTask.ItemListener() {
                            @Override
                            public void onLoaded(TrackInfo2 result) {
                                showTrackInfo(audioItem, result, null);
                            }
                        });
                        currentTask = shoutcastTask;
                        shoutcastTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty(), null);
                    }
                } else {
                    pendingItem = audioItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            showTrackInfo(audioItem, null, result);
                        }
                    };
                    // Bundled items are read through an AssetFileDescriptor; other URIs go to
                    // MetadataLoader.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        currentTask = assetTask;

                        try {
                            String filename = audioItem.uri;
                            // Asset paths are prefixed with the playlist's folder, or
                            // "Audio594638" when there is no playlist; e.g., folder F and URI
                            // a.mp3 open F/a.mp3. An empty folder leaves the URI as is.
                            String prefix = playlist != null ? playlist.folder : "Audio594638";
                            if (prefix != null &&
                                    !"".equals(prefix)) {
                                filename = prefix + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(Dialog_Get_Track_Info);
                                        showTrackInfo(audioItem, TrackInfo2.empty(), null);
                                    }
                                });
                            }
                        }
                    } else {
                        MetadataLoader metadataTask = new MetadataLoader(listener);
                        currentTask = metadataTask;
                        metadataTask.execute(audioItem.uri);
                    }
                }
            } else {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(Dialog_Get_Track_Info);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleOption = menu.findItem(R.id.shuffle_mode);
        if (shuffleOption != null) {
            SubMenu shuffleSubmenu = shuffleOption.getSubMenu();
            if (shuffleSubmenu != null) {
                boolean shuffleModeOff = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                int shuffleId = shuffleModeOff ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleOn = shuffleSubmenu.findItem(shuffleId);
                if (shuffleOn != null) {
                    shuffleOn.setChecked(true);
                }
            }
        }

        MenuItem repeatOption = menu.findItem(R.id.repeat_mode);
        if (repeatOption != null) {
            SubMenu repeatSubmenu = repeatOption.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Modes outside the three known ones check the off item.
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:
                default:
                    repeatId = R.id.repeat_mode_off;
                    break;

                case ALL_TRACKS:
                    repeatId = R.id.repeat_mode_all;
                    break;

                case ONE_TRACK:
                    repeatId = R.id.repeat_mode_single;
                    break;
                }

                MenuItem repeatModeItem = repeatSubmenu.findItem(repeatId);

                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the menu groups passed by prepareSetSound. pendingPosition
        // holds the row position, not a sound type.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The parked request is cleared for every request code, including codes passed to the
        // superclass.
        pendingPermissionRequest = -1;
        pendingPosition = -1;
    }

    /**
     * Returning to an expandable list: an EXPANDED status expands again, a SAVED status reloads
     * with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audio594638_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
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
     * Marks that an instance is being retained before delegating.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match those read in onCreate. The scroll offset is updated only while the
     * info dialog is showing; otherwise no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastStatusHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", trackTitleText);
    }

    /**
     * Binds the player service, registers the three receivers once each, and refreshes the
     * controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // bindRequested keeps a second bind from being issued while one is still pending; onStop
        // clears it on unbind.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent;

            intent = new Intent("com.mivorio.dev897117.app1034306.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE",
                    0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each filter adds the default category alongside its actions.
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev897117.app1034306.Audio594638.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594638.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594638.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Without a bound service this shows the idle controls; onServiceConnected refreshes them
        // once binding completes.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved before the activity stops, unless the manager is already
        // saving or expanding.
        if (playlistExpandable && !Audio594638_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled so it does not read the activity after stop.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only when connected; both binding flags are reset so the next onStart binds
        // again.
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

        // Cached views are cleared so they are looked up again after restart.
        titleView = null;
        seekBar = null;

        // The spinner and blinker are stopped so nothing keeps running while the activity is
        // hidden.
        hideRefreshProgress();
        stopBlinking();
    }

    /**
     * Publishes the list through the manager's static current playlist, then asks the manager to
     * write it to Audio594638_playlist.json; the result arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev897117.app1034306.Audio594638.PlaylistManager.action.SAVE",
                null,
                this,
                Audio594638_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME",
                "Audio594638_playlist.json");
        // Set before the service starts, so the manager finds the list when the save runs.
        Audio594638_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Seeds the manager with a playlist built from id, modes and owner but no tracks, passes the
     * four track array resource ids and the file name, asks for a save after expanding, and shows
     * the spinner; the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev897117.app1034306.Audio594638.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio594638_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio594638/playlist_26";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio594638_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio594638_track_files);

        expandIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio594638_track_titles);

        expandIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio594638_track_descriptions);

        expandIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio594638_track_types);

        expandIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME",
                "Audio594638_playlist.json");

        // With this flag the manager saves after expanding, which is why the PLAYLIST_EXPANDED
        // handler does not call savePlaylist.
        expandIntent.putExtra(
                "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call or swaps its playlist afterwards, restores the saved
     * scroll row, then performs any pending autoplay once both a list and a service exist.
     */
    private void refreshPlaylistView() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {

            trackList.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio594638));

        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if (playlist != null && playerService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(playerService.getPlaylist());
                // Parsed as isStopped() || (isPaused() && !sameList): a stopped service plays, a
                // service paused on another list plays, and one paused on this list keeps its
                // track.
                if (playerService.isStopped() || playerService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay nothing plays, and pendingAutoPlay stays false.
                if (!pendingAutoPlay) {
                    return;
                }

                boolean sameList = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() || playerService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Selects the row in this list, then, if the adapter yields an item and the service exists,
     * hands the list to the service and starts the row by intent. Without a service only the
     * selection changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem ai = null;
        if (adapter != null) {
            ai = ((AudioItem) adapter.getItem(position));
        }

        if (ai != null) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.resumePosition = 0;
                playerService.setAutoResume(false);

                Intent playIntent = new Intent(playerService.getPlayAction(),
                        null, this, playerService.getClass());
                playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", position);
                startService(playIntent);

                titleView = null;  // cached view needs to be cleaned up;

                // When the binding is gone, it is requested again with the play intent; otherwise
                // the controls refresh at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, playerConnection, 0x1);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * maxAge is in milliseconds; the manager answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
     * ERROR.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(
                "com.mivorio.dev897117.app1034306.Audio594638.PlaylistManager.action.LOAD", null,
                this, Audio594638_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME",
                "Audio594638_playlist.json");
        loadIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The parameter shadows the playlist field, and matches compares against the field. When the
     * service's list differs from the field but is the same playlist as the argument, the
     * argument's selection moves to the service's current track. Either way the argument receives
     * the service state and is handed to the service, unless the two are different playlists.
     */
    private void mergeWithService(Playlist playlist) {
        if (playerService == null || playlist == null) {
            return;
        }

        Playlist servicePlaylist = playerService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.reset();
            // A service list for a different playlist ends the merge, and the service keeps its
            // own list.
            if (!servicePlaylist.matches(this.playlist)) {
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    return;
                }
                // Keep the service's current track selected in the new playlist.
                int serviceCurrentIndex = servicePlaylist.getCurrentIndex();
                // The service's index is trusted only when it still points at the service's
                // current item; otherwise the item is found by identity, then by URI. E.g., index
                // 4 now holding another item, with the current item found at 6, selects 6.
                if (serviceCurrentIndex == -1
                        || !(AudioItem.areSame(servicePlaylist.getItem(serviceCurrentIndex),
                        playerService.getCurrentItem()))) {

                    AudioItem audioItem = playerService.getCurrentItem();
                    if (audioItem != null) {
                        serviceCurrentIndex = playlist.indexOf(audioItem);
                        if (serviceCurrentIndex == -1) {
                            serviceCurrentIndex = playlist.indexOfUri(audioItem.uri);
                        }
                    } else {
                        serviceCurrentIndex = -1;
                    }
                }

                // An index of -1 leaves the new list's selection unchanged.
                if (playlist.isValidIndex(serviceCurrentIndex)) {
                    playlist.setCurrentIndex(serviceCurrentIndex);
                }
            }
            // The row badges read playbackState, so the new list shows the service's playing, paused
            // or stopped state straight away.
            playlist.playbackState = playerService.getState();
        }

        // Reached when the service has no list or holds the same playlist; the service then adopts
        // the argument.
        playerService.setPlaylist(playlist);
        playerService.resumePosition = 0;
    }

    /**
     * Scrolls to the row saved by saveListState, or row 0 when none was saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row plus the playback state and current index under the
     * activity's private preferences.
     */
    private void saveListState() {
        if (trackLayoutManager != null) {
            int listIndexToSave = trackLayoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example with an empty list, and is saved as 0.
            if (listIndexToSave == -1) {
                listIndexToSave = 0;
            }

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor prefEditor = preferences.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", listIndexToSave);
                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.playbackState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, this screen has a list, and the service's list is the
     * same playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return playerService != null &&
                playlist != null &&
                playlist.isSamePlaylist(playerService.getPlaylist());
    }

    /**
     * True for a non-null value that differs from lastStatusHtml.
     */
    private boolean isNewStatus(String html) {
        return html != null && !html.equals(lastStatusHtml);
    }

    /**
     * requestCode is the menu group (1 ringtone, 2 notification, 3 alarm) and also becomes the
     * permission request code. id is the row position.
     */
    private void prepareSetSound(int requestCode, int id) {
        // Parked first so the permission result or dialog answer can find the group and row.
        pendingPermissionRequest = requestCode;
        pendingPosition = id;

        boolean granted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        // Without storage permission the system request is made at once, or after an explanation
        // when a rationale is due; the answer arrives in onRequestPermissionsResult under the same
        // code.
        if (!granted) {
            boolean shouldShowRationale = ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (!shouldShowRationale) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            } else {
                String message = getString(
                        R.string.file_save_permission_request);
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // pendingPermissionRequest holds the same value as requestCode
                                    // here.
                                    ActivityCompat
                                            .requestPermissions(
                                                    Audio594638.this,
                                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                    pendingPermissionRequest);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingPermissionRequest = -1;
                                    pendingPosition = -1;
                                    break;
                                }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPosition = -1;
                            }
                        });
            }
        } else {
            // With permission already granted the sound is set at once and the parked request
            // cleared; groups other than 1 to 3 do nothing.
            switch (requestCode) {
            case 1:
                setAsSound(id, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(id, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingPermissionRequest = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Parks the request, then on OK opens the system write-settings page; onActivityResult picks
     * the request up again, while Cancel or dismissing drops it.
     */
    private void requestWriteSettingsPermission(int requestCode, int id) {
        pendingPermissionRequest = requestCode;
        pendingPosition = id;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                    android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI scopes the settings page to this app.
                            intent.setData(Uri.parse("package:com.mivorio.dev897117.app1034306"));
                            startActivityForResult(
                                    intent,
                                    Write_Settings_Request);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Both buttons share one click handler, which tells them apart through its which argument;
     * dismissing the dialog calls cancelHandler instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickHandler,
            DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Null or empty messages are ignored.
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
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
     */
    private String getSoundName(int soundType) {
        int messageId;

        switch (soundType) {
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);

        case RingtoneManager.TYPE_RINGTONE:
            messageId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            messageId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            messageId = R.string.alarm_sound;
            break;
        }

        return getString(messageId);
    }

    /**
     * soundType is a RingtoneManager type. The checks run in
     * order: external storage mounted, playlist present, valid row, not a live stream, then phone
     * capability for ringtones.
     */
    private void setAsSound(int chosenPosition, int soundType) {
        boolean isExternalStorageMounted = isExternalStorageMounted();

        if (isExternalStorageMounted) {

            int index = -1;
            if (playlist != null) {
                AudioItem audioItem = null;
                // An invalid row leaves audioItem null, which is reported as an item that could
                // not be fetched.
                if (playlist.isValidIndex(chosenPosition)) {
                    index = chosenPosition;
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    // Live streams cannot be set; the toast names the sound type.
                    if (audioItem.type.isLiveStream()) {
                        String errorMessage = getString(R.string.unable_to_set_live_stream,
                                getSoundName(soundType));
                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(this, errorMessage, duration);
                        toast.show();
                    } else {
                        // Notification and alarm sounds are allowed on any device; only ringtones
                        // need a phone radio.
                        if (isPhoneCapable() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService does the work with the item, its folder and the
                            // sound type, and reports back through the RINGTONE_SET or ERROR
                            // broadcast registered in onStart.
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_ITEM", audioItem);
                            i.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            i.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(i);
                        } else {
                            Toast toast = Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage,
                    getSoundName(soundType));
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(this, errorMessage, duration);
            toast.show();
        }
    }

    /**
     * Applies the mode to this list and the service's list, updates the indicator, saves it as
     * PLAYLIST_MODE and shows the optional message. With SEQUENTIAL neither list is reordered
     * here; only the mode field changes.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (playerService != null) {
            servicePlaylist = playerService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With SHUFFLE, the service's list is shuffled again only when hasSameOrder
                // reports that its order differs from this list's.
                boolean mergeNeeded = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (mergeNeeded) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences playerPrefs = getPlayerPreferences();
        if (playerPrefs != null) {
            SharedPreferences.Editor modeEditor = playerPrefs.edit();
            if (modeEditor != null) {
                // Saved under PLAYLIST_MODE, which getShuffleMode reads before anything else.
                modeEditor.putString("PLAYLIST_MODE", mode.name());
                modeEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and this list, updates the indicator, saves it as REPEAT_MODE
     * and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences playerPrefs = getPlayerPreferences();
        if (playerPrefs != null) {
            SharedPreferences.Editor modeEditor = playerPrefs.edit();
            if (modeEditor != null) {
                modeEditor.putString("REPEAT_MODE", mode.name());
                modeEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Private preferences file holding the saved shuffle and repeat modes.
     */
    private SharedPreferences getPlayerPreferences() {
        SharedPreferences audioPrefs = getSharedPreferences("com.mivorio.dev897117.app1034306.AudioActivity", 0);
        return audioPrefs;
    }

    /**
     * Defaults to OFF when nothing is saved; Enum valueOf throws if the stored name is not a
     * RepeatMode constant. Null is returned only when no preferences object exists.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences audioPrefs = getPlayerPreferences();
        if (audioPrefs != null) {
            String repeatModeString = audioPrefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences audioPrefs = getPlayerPreferences();
        if (audioPrefs != null) {
            String shuffleModeString = audioPrefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        return shuffleMode;
    }

    /**
     * Saved preference first, then this list's mode, the service's mode, and SEQUENTIAL. Because
     * the saved value is non-null whenever preferences exist, the fallbacks apply only when none
     * exist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
     * SEQUENTIAL resets the icon and uses secondaryTint; SHUFFLE keeps the current icon with the
     * main tint; any other mode is treated like SEQUENTIAL.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        boolean needTint = true;
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int tint;

            switch (shuffleMode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                tint = secondaryTint;
                indicator.setColorFilter(tint, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                tint = tintColor;
                indicator.setColorFilter(tint, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            default:
                needTint = false;
                break;
            }

            if (!needTint) {
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(secondaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in secondaryTint; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the main tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int tint;
            boolean needTint = true;

            switch (repeatMode) {
            case OFF: {
                repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                tint = secondaryTint;
                repeatButton.setColorFilter(tint, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }

            case ONE_TRACK:
                repeatButton.setImageDrawable(
                        getResources()
                                .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tint = tintColor;
                repeatButton.setColorFilter(tint, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS: {
                repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                tint = tintColor;
                repeatButton.setColorFilter(tint, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }

            default:
                needTint = false;
                break;
            }

            if (!needTint) {
                repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                tint = secondaryTint;
                repeatButton.setColorFilter(tint, android.graphics.PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Looks the seek bar up again each time. When this list is the service's, the bar is enabled
     * with the duration as its max, title and times are refreshed, polling starts while playing
     * and drags seek; otherwise every control resets to idle with the no-track title and the rows
     * redraw.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (playerService.hasTrack()) {
                    int maxValue = playerService.getDuration();
                    seekBar.setMax(maxValue);

                    // The service's text replaces the title only when the view is not cached yet,
                    // no title is stored, or the title is the no-track string, so a title set by a
                    // broadcast is kept.
                    if (titleView == null) {
                        setTrackTitle(playerService.getNowPlayingText());
                    } else {
                        if (trackTitleText == null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        } else {
                            if (trackTitleText.equals(getString(R.string.no_track))) {
                                setTrackTitle(playerService.getNowPlayingText());
                            }
                        }
                    }

                    int secs = playerService.getPosition();
                    String timeString;

                    if (secs != -1) {
                        seekBar.setProgress(secs);
                        timeString = TimeFormatter.format(secs);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    setCurrentTime(timeString);

                    secs = playerService.getDuration();
                    if (secs != -1) {
                        timeString = TimeFormatter.format(secs);
                    } else {
                        timeString = "0:00";
                    }

                    setTotalTime(timeString);

                    boolean playing = playerService.isPlaying();

                    // Starts the one-second poll in progressRunnable while playing.
                    if (playing) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only while this list is the service's; the time
                // text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (playerService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    playerService.seekTo(progress);
                                }
                                String timeString = TimeFormatter.format(progress);
                                setCurrentTime(timeString);
                            }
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
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when requested and this list is the
     * service's, play otherwise.
     */
    private void updatePlayPauseButtons(boolean showPauseButton) {
        boolean showPause = showPauseButton && isPlayingCurrentPlaylist();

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

    /**
     * Stores the text even when the view is not found, so later comparisons and saved state still
     * see it.
     */
    private void setTrackTitle(String trackTitle) {
        trackTitleText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * tintColor comes from the argument or, for -1, from the toolbar theme's primary text colour;
     * if the theme has no toolbar theme the earlier value stays.
     */
    private void applyColors(int fgColor) {
        if (fgColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context backColor = ThemeUtils.getThemedContext(this, toolbarTheme);
                tintColor = ThemeUtils.getPrimaryTextColor(backColor);
            }
        } else {
            tintColor = fgColor;
        }

        // secondaryTint is derived from tintColor through the toolbar theme, and equals tintColor
        // when there is no toolbar theme.
        int tint = tintColor;
        secondaryTint = tint;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context backColor = ThemeUtils.getThemedContext(this, toolbarTheme);
            secondaryTint = ThemeUtils.getSecondaryTextColor(backColor, tint);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        ImageView ib = (ImageView) findViewById(R.id.prev);
        if (ib != null) {
            ib.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ib = (ImageView) findViewById(R.id.next);
        if (ib != null) {
            ib.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ib = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setColorFilter(secondaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ib = (ImageView) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setColorFilter(secondaryTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or removed storage reports false.
     */
    private static boolean isExternalStorageMounted() {
        return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment
                .getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows the progress; without the item the request is
     * recorded for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Also clears any request recorded while the menu was absent.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressPending = false;
    }

    /**
     * Does nothing until currentTimeView has been looked up, since the blinker only changes that
     * view.
     */
    private void stopBlinking() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * All dialog and field work is posted to uiHandler, so it runs on the main thread whichever
     * thread delivers the result. result holds stream statistics and tags holds file tags; either
     * may be null.
     */
    private void showTrackInfo(final AudioItem feedItem, final TrackInfo2 result, final TrackInfo tags) {
        currentTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Dialog_Get_Track_Info);

                    String status = "";
                    // Stream statistics are added only for a non-empty result. Otherwise, the title
                    // is the item's alone.
                    if (result != null && result != TrackInfo2.empty()) {
                        // Uses the platform line separator between the title and each statistic.
                        String newline = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            // E.g., item title T and song title S give T, a blank line, then S; an
                            // empty song title leaves T alone.
                            trackInfoTitle = feedItem.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = feedItem.title;
                        }

                        // A non-zero status reads as online, 0 as offline; the other lines show
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        status = getString(result.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                +
                                newline +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = feedItem.title;
                    }

                    trackInfoShoutcast = status;
                    // Artist, album and year come from the file's tags, and are blank for a
                    // stream.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    // The description always comes from the playlist item, and the scroll offset
                    // restarts at the top for fresh results.
                    trackInfoDescription = feedItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Dialog_Track_Info);
                    isNewStatus(feedItem.uri);
                }
            });
        }
    }

    /**
     * Before API 23 there is no runtime grant for system settings, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = android.provider.Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Dialog ids for showDialog; other ids go to the superclass in onCreateDialog.
     */
    private static final int Dialog_Track_Info = 2;
    private static final int Dialog_Get_Track_Info = 3;

    /**
     * Request code for the write-settings page, matched in onActivityResult.
     */
    private static final int Write_Settings_Request = 50;

    /**
     * A missing TelephonyManager counts as phone-capable; otherwise any phone type other than NONE
     * does.
     */
    private boolean isPhoneCapable() {
        boolean result;

        TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        result = mgr == null ? true : mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return result;
    }
}
