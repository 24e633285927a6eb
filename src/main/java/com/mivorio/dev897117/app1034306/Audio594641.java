/*
 * Shows a set of audio tracks as a list with a control bar for play, pause, previous, next,
 * seeking, shuffle and repeat, and drives playback through a bound AudioService. The list is
 * either built at once from resource arrays or, when Playlist.isExpandable says so, loaded and
 * expanded by Audio594641_PlaylistManager. The manager's results return as local broadcasts to
 * PlaylistManagerReceiver and reach the service through syncServicePlaylist. Commands go to the
 * service as started intents, and its state returns as broadcasts to AudioServiceReceiver and
 * through a once-a-second position poll. onStart binds and registers the receivers; onStop
 * unbinds, unregisters and saves the list.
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

/**
 * Serves as the click listener for the control bar buttons wired in onCreate and as the
 * PlaylistAdapter's listener, so row taps arrive in onItemClick and row context menus are filled
 * by onCreateItemContextMenu. These callbacks all work on the same playlist and audioService
 * fields. Many steps check isThisPlaylistPlaying first, so a service busy with another list is
 * left alone.
 */
public class Audio594641 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Ids for the managed dialogs. The loading dialog is shown first and its onPrepareDialog
     * starts the metadata load. The result then removes the loading dialog and shows
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it. It is distinct from the group values 1, 2 and 3, which
     * double as permission request codes in onRequestPermissionsResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    // Context menu groups; the request codes of the ringtone permission requests use the same values.
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * Track info is handled apart from the other groups in onContextItemSelected: it opens the
     * loading dialog instead of acting at once. Groups 11 to 19 are matched there too, with the
     * menu item id taken as the track position.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_GOTO = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;

    /**
     * Keys in the activity's private preferences from getPreferences, written by saveListState.
     * They hold the first fully visible row, the playlist's playback state name and its current
     * index.
     */
    static final String PREF_LIST_INDEX = "listIndex";
    static final String PREF_PLAYER_STATE = "playerState";
    static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Keys in the shared player preferences file from getPlayerPrefs. Each stores an enum name
     * that loadRepeatMode and loadShuffleMode read back with valueOf, so a stored name that is not
     * a constant of the enum throws IllegalArgumentException.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    private static boolean enabled = true;
    /**
     * Static, so one policy object serves every instance; shouldShowAds asks it with the tag
     * "none".
     */
    private static MivorioActivity.AdPolicy adPolicyHelper = new MivorioActivity.AdPolicy();

    /**
     * Set by applyColors when it is given a color other than -1, and painted onto the control bar
     * layout.
     */
    private int backgroundColor;
    /**
     * Mirrors the last text given to setTrackTitle, even when the view was not found, and is saved
     * in instance state. Several steps compare it with the no_track string to decide whether the
     * title may be overwritten.
     */
    private String statusText;

    // Services
    private AudioService audioService;
    /**
     * The three receivers are created and registered with broadcastManager in onStart, then
     * unregistered and nulled in onStop, so a null field means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection. Cache actions test audioCacheService rather than this
     * flag; when it is null they fall back to starting AudioCacheService with an intent.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Reference to the TrackCacheSyncTask run; onStop cancels it and drops the reference.
     */
    private Audio594641.TrackCacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO, and refilled from the trackInfo
     * fields in onPrepareDialog each time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description. It is captured in onSaveInstanceState,
     * reapplied by a posted scrollTo after layout, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog. fillTrackInfo sets all six. The local-file listener may then
     * overwrite title, artist, album and year with parsed metadata. All six survive recreation
     * through instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being loaded. It is set before showDialog(DIALOG_LOADING_TRACK_INFO)
     * because onPrepareDialog reads it to pick a loader. It is parcelled in onSaveInstanceState,
     * so onCreate can tell a load was in flight.
     */
    AudioItem pendingTrackItem;
    /**
     * The running loader: StreamInfoTask, AssetInfoTask or MetadataLoader. It is cancelled by the
     * loading dialog's cancel listener and by onDestroy, and nulled when a result arrives.
     */
    TrackInfoTask infoLoadTask;
    /**
     * Uri of the last live stream whose info came back null or as TrackInfo2.empty(). hasNewHtml
     * compares against it, so a second request for that stream skips the loader and shows empty
     * info at once. It is kept across recreation.
     */
    volatile String lastFailedHtml;

    /**
     * True when the resource arrays need expanding by the playlist manager. It decides between two
     * paths: the list is loaded, saved in onStop and reloaded in onRestart through
     * Audio594641_PlaylistManager, or it is built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both list and service are ready; onServiceConnected or
     * refreshList consumes it and clears it. onCreate sets it false.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose action view is expanded while a playlist expansion runs. It is null
     * until onCreateOptionsMenu finds it, and stays null when the refresh item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a startRefreshProgress call made before the menu existed, so onCreateOptionsMenu
     * can replay it. It is saved in instance state, so the request survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it true only for expandable
     * lists; otherwise it is restored from instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open; its OK button and cancel clear it. While it or a pending
     * load is set, onCreate passes an age limit of 0 instead of 24 hours.
     */
    boolean showingTrackInfo;
    /**
     * The activity's list. After onServiceConnected adopts the service's list, this may be the
     * same object the service holds, so changes to its index or modes are then seen by the service
     * too.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHolder infoTask;

    // views
    private SeekBar seekBar;
    /**
     * View references are looked up lazily by their setters. onStop nulls trackTitleView and
     * seekBar, so the next use looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to TrackNames.getName as the fallback share text when no now-playing text could be
     * built.
     */
    int currentIndex = -1;
    /**
     * Permission flow state: the group (1 ringtone, 2 notification, 3 alarm) and the track
     * position waiting on a permission answer, or -1 when none. The dialogs, onActivityResult and
     * onRequestPermissionsResult reset both to -1 when a flow ends.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast, created on the first showToast call and reused after that.
     */
    private Toast toast = null;

    // shuffle, repeat
    private int iconColor = 0xDFFFFFFF;
    /**
     * iconColor tints the buttons, the texts and the active indicator states; indicatorColor tints
     * the inactive shuffle and repeat states. Both start as white with 0xDF alpha and are replaced
     * by applyThemeColors.
     */
    private int indicatorColor = 0xDFFFFFFF;

    // flags
    private boolean serviceBound = false;
    /**
     * Set while a bindService call is outstanding, so onStart does not bind twice. onStop clears
     * it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Switches for the context menu's sound and share entries; both onCreateItemContextMenu and
     * onContextItemSelected check them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Whether onCreateOptionsMenu keeps the share action.
     */
    private boolean shareMenuShown = true;
    /**
     * The next visibility the blinker applies to the current time.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the thread that created it. The info
     * loaders' results are posted through it before they touch any dialog.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * onServiceConnected or refreshList first runs with both list and service present consumes it.
     * refreshList plays it only if the service is stopped, or is paused on another list.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callback for AudioService. On connect it takes the service from the binder and syncs
     * the controls. It then reconciles the two lists before running any queued autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Sync UI to playlist and track
            refreshPlaybackControls();
            // If the service is paused on this list, the current time starts blinking, as it would
            // after a Paused broadcast.
            if (audioService != null && isThisPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Three cases are handled. If the service holds this same list, the activity adopts
            // the service's object and the adapter shows it. If the service holds no list or an
            // empty one, it receives ours. If it holds a different non-empty list, that list is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    if (playlist.isSamePlaylist(current)) {
                        playlist = current;
                        // Each hand-over resets resumePosition to 0 and turns autoplay off. The same
                        // pair comes before the explicit play, pause and stop requests elsewhere
                        // in this class.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit autoPlayTrack wins over autoPlayPending, which plays track 0. Both
                // are cleared, so each request plays at most once. This runs only when playlist is
                // set; an autoplay requested before the list arrives is left for refreshList.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow getShuffleMode and getRepeatMode, which read the persisted
            // preference first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService. On connect it selects the shared cache data file and
     * then calls loadAndMerge with this activity's cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio594641_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoTask = null;
        }
    };

    /**
     * Each run flips the current time between visible and invisible. stopBlinking stops the
     * blinker and forces the time visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Position poll. Each run copies the service position to the seek bar and the time text. It
     * schedules itself again after one second only while the service reports playing, so the chain
     * ends once playback stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it records the request
     * in startProgressWhenReady for onCreateOptionsMenu to replay.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and drops any deferred request, so a later menu
     * creation does not expand it again.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service. When the service holds this list, it enables
     * seeking, sets the bar's max to the duration, shows position and times, and starts the poll
     * if playing. Otherwise it disables the bar, shows zeros and no_track, stops blinking and
     * redraws the rows. Nothing happens if the layout has no seek bar.
     */
    private void refreshPlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isThisPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service text replaces the title only in three cases: no title view is
                    // cached yet, no text was set, or the title shows no_track. A message set by a
                    // broadcast, such as an error, is therefore kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    String currentTimeText;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTimeText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);

                    int total = audioService.getDuration();
                    setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");

                    // Update the progress in a second if playing
                    if (audioService.isPlaying()) {
                        // Starts the one-second poll; progressUpdater keeps rescheduling itself
                        // while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A drag seeks the service only if the service still holds this list at that
                // moment, but the time text follows the thumb either way. Changes made through
                // setProgress arrive with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isThisPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Rows are redrawn so that they no longer show the state of a service that is not
            // playing this list.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to save the list to the JSON file. The list itself goes through
     * the static setCurrentPlaylist before startService, since the intent carries only the action
     * and the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594641.PlaylistManager.action.SAVE", null,
                this, Audio594641_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594641_playlist.json");
        Audio594641_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Forces the time visible after stopping, since the blinker may have stopped on a hidden
     * phase. Does nothing before the time view has been found.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text: the title followed by any non-empty artist, album and year in
     * brackets, joined by commas. For example, title Song, artist A, no album and year 1999 give
     * Song (A, 1999), and album B alone gives Song (B). A remote item appends a space and its uri;
     * with no title, the uri alone is used. The result always goes through the listening_to
     * format, even for empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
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
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager to load the saved JSON list, passing an age limit in milliseconds.
     * onCreate passes 86,400,000 (24 hours) or 0, and onRestart passes 24 hours. The outcome
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594641.PlaylistManager.action.LOAD", null,
                this, Audio594641_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594641_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Fills the dialog fields from the item and optional stream metadata. Metadata counts only if
     * it is not null and not TrackInfo2.empty(), compared by reference. Then a non-empty song
     * title is added below the item title after a blank line. The shoutcast text gets five lines:
     * online or offline, current and unique listeners, peak, maximum, and bitrate. Artist, album
     * and year are always cleared; the local-file listener sets them afterwards.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcastInfo;
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + trackInfo.getSongTitle() : item.title;
            shoutcastInfo = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a stream info load. It clears the task and the pending item at once. Then, on the
     * handler's thread, it swaps the loading dialog for the info dialog, with the scroll reset to
     * the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        infoLoadTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other value show the plain shuffle icon in the inactive indicatorColor.
     * SHUFFLE keeps the current drawable and tints it with iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode is applied to both the activity's list and the service's list. The service's list
     * is shuffled only when hasSameOrder says it differs from the activity's list, which was just
     * shuffled, so one shared list is not shuffled twice. The mode is then persisted with a
     * synchronous commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist newPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (newPlaylist != null) {
            newPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !newPlaylist.hasSameOrder(playlist) : true)) {
                newPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                edit.commit();
            }
        }

        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive color. ONE_TRACK switches to the repeat-one icon
     * and ALL_TRACKS to the repeat icon, both in iconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service, then to the activity's list, the icon, and the shared
     * preferences with a synchronous commit. Menu callers pass null, so only the repeat button
     * shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }

        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the which argument.
     * Dismissing the dialog with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. The playing flag is ANDed with isThisPlaylistPlaying,
     * so this bar shows play while the service plays another list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isThisPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it checks
     * the file at the path the service maps the name to.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri other than the last failed one. With no failure recorded, any
     * non-null uri passes.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastFailedHtml);
    }

    /**
     * Second step of the sound flow, after write-settings access. The pending fields are set first
     * because the rationale dialog and onRequestPermissionsResult read them later. If storage
     * permission is granted, it acts at once and clears them. If a rationale is due, it asks
     * through a dialog; otherwise it requests directly. The request code equals the group, 1 to 3,
     * which onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private void requestPermissionThenSetAs(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio594641.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
        // Groups map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. Other values
        // do nothing but still clear the pending state.
        switch (type) {
            case MENU_GROUP_RINGTONE:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_GROUP_NOTIFICATION:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_GROUP_ALARM:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Hands a newly loaded list to the service. Both receivers assign it to the playlist field
     * first, so the checks compare the service's list with newPlaylist. If that list neither
     * matches nor is the same playlist, the service keeps its own. Otherwise the playing index may
     * be carried over, the service's playback state is copied, and the list is handed over with
     * resumePosition reset. With no service list, it is handed over directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.reset();
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the playing track over to the new playlist.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * One Toast is reused with its text replaced, so quick successive messages update a single
     * toast. Null or empty text shows nothing.
     */
    private void showToast(String messageText) {
        if (messageText != null && messageText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    /**
     * First step of the sound flow when the app cannot write system settings. A confirm dialog
     * leads to the system write-settings screen for this package. The answer returns to
     * onActivityResult under WRITE_SETTINGS_REQUEST_CODE, which continues with
     * requestPermissionThenSetAs using the stored pending values. Declining or cancelling clears
     * them.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev897117.app1034306"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Sets iconColor and indicatorColor and tints the controls. A color of -1 means the color
     * comes from the toolbar theme's primary text color; if the theme attribute is missing,
     * iconColor keeps its earlier value. indicatorColor is the theme's secondary text color
     * derived from iconColor, or iconColor itself when there is no toolbar theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }
        indicatorColor = iconColor;
        int toolbarResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarResId != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarResId), iconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textview = (TextView) findViewById(R.id.track_title);
        if (textview != null) {
            textview.setTextColor(iconColor);
        }
        textview = (TextView) findViewById(R.id.time_current);
        if (textview != null) {
            textview.setTextColor(iconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textview = (TextView) findViewById(R.id.time_total);
        if (textview != null) {
            textview.setTextColor(iconColor);
        }
    }

    /**
     * Validates before starting SetRingtoneService: external storage must be mounted, a list must
     * be present and the index must be valid. Live streams are refused, and a ringtone is refused
     * when isNotCellPhone returns false. Each refusal shows a long toast. Otherwise the item, the
     * list folder and the RingtoneManager type go to the service, whose result is broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsRingtoneOrSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isNotCellPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Marks the index current in the activity's list and takes the item from the adapter, so
     * trackIndex is an adapter position. It then hands the list to the service and sends the play
     * action with the index. Nothing is sent when the adapter has no item there or audioService is
     * null.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached view makes refreshPlaybackControls replace the title with the
            // service text. When not bound, the same intent is used to bind, and
            // onServiceConnected refreshes the controls later.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackControls();
        }
    }

    /**
     * statusText is updated even when the view is missing, so instance state still keeps the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Name used in the toasts. Throws IllegalArgumentException for anything but the three
     * RingtoneManager types, which are the only ones setAsRingtoneOrSound receives from this
     * class.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Returns audio_event.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts a full expansion by the playlist manager. A list built with no tracks added, carrying
     * the fixed id, the current modes and this class name, is set as the manager's current list.
     * The intent carries the four resource array ids, the JSON file name and a request to save
     * afterwards. The refresh progress starts here; PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594641.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio594641_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio594641/playlist_29";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio594641_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594641_track_files);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594641_track_titles);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594641_track_descriptions);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594641_track_types);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594641_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Points the adapter at the current list, creating the adapter on first use, and restores the
     * saved scroll. It then settles autoplay: a pending autoPlayTrack, or else track 0 when
     * autoPlayPending is set, plays only if the service is stopped or is paused on a different
     * list. Playback already running is not replaced, and the request is cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio594641));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean theSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Precedence groups this as: stopped, or paused and not the same list.
                if (audioService.isStopped() || audioService.isPaused() && !theSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean theSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !theSame) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Puts the seek bar and the current time back to zero, looking up the bar if it is not cached.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Shared player preferences file, opened with mode 0 (private), holding the repeat and shuffle
     * modes. It is separate from the per-activity file that holds the list position.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev897117.app1034306.AudioActivity", 0);
    }

    /**
     * loadRepeatMode returns OFF when nothing is stored, so the fallbacks to the list, the service
     * and OFF apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same as getRepeatMode: the stored SEQUENTIAL default means the fallbacks apply only when
     * there are no preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 if none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, storing -1 (no row fully visible) as 0, plus the list's
     * playback state and current index. Called from onPause and before a manual refresh. Nothing
     * is saved before the layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        edit.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        edit.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list that isSamePlaylist reports as ours, whether the service
     * is playing, paused or stopped.
     */
    private boolean isThisPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Write-settings access needs a runtime grant from API 23 onward; earlier versions always
     * allow it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * True when no TelephonyManager is available or the phone type is anything but
     * PHONE_TYPE_NONE. The ringtone options require it.
     */
    private boolean isNotCellPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A background of -1 leaves the bar unchanged. The foreground goes to applyThemeColors, where
     * -1 means use the toolbar theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.backgroundColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * Menu item ids are the row position, which onContextItemSelected reads back as the track
     * index. An invalid position leaves the menu empty. A null item gives a generic header and no
     * track info entry, but the sound and share entries are still added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isNotCellPhone()) menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled) menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled) menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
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

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Analytics
        buildEventName();
        getString(R.string.Audio594641_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio594641");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio594641_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adPolicyHelper.isAllowed(this, "none");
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

    /**
     * Back from the write-settings screen. If access is now granted and a request is pending, it
     * continues with the storage step; if access is still denied, it drops the pending request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestPermissionThenSetAs(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control bar clicks. Play hands the list to the service and sends the play action with the
     * list's current index; pause and stop send their actions. Previous and next drive the service
     * only when it holds this list. Otherwise they just move the list's current index and redraw,
     * so the next play starts from there.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService == null) return;
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
            startService(intent);

            // Analytics
            buildEventName();
            getString(R.string.Audio594641_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio594641");
        } else if (id == R.id.pause) {
            if (audioService == null) return;
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService == null) return;
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            if (!isThisPlaylistPlaying()) {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if (id == R.id.next) {
            if (!isThisPlaylistPlaying()) {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the persisted mode, so it flips the state the icon shows.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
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
                default:
                    break;
            }
        }
    }

    /**
     * For context items the item id is the track position set in onCreateItemContextMenu, and the
     * group id selects the action. An id of -1 does not come from that menu and goes to super. The
     * sound groups check the write-settings permission first, then the storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != MENU_GROUP_TRACK_INFO) {
                switch (groupId) {
                    case MENU_GROUP_RINGTONE:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestPermissionThenSetAs(MENU_GROUP_RINGTONE, itemId);
                            } else {
                                requestWriteSettingsPermission(MENU_GROUP_RINGTONE, itemId);
                            }
                        }
                        break;
                    case MENU_GROUP_NOTIFICATION:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestPermissionThenSetAs(MENU_GROUP_NOTIFICATION, itemId);
                            } else {
                                requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, itemId);
                            }
                        }
                        break;
                    case MENU_GROUP_ALARM:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestPermissionThenSetAs(MENU_GROUP_ALARM, itemId);
                            } else {
                                requestWriteSettingsPermission(MENU_GROUP_ALARM, itemId);
                            }
                        }
                        break;
                    case MENU_GROUP_SHARE:
                        if (shareEnabled) {
                            // Shares the item's now-playing text as plain text. A missing list or
                            // item shows a toast instead and starts nothing.
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem trackItem = playlist.getItem(itemId);
                                if (trackItem != null) {
                                    String text = buildNowPlayingText(trackItem);
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, TrackNames.getName(this, currentIndex));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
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
                    case MENU_GROUP_CACHE_AND_PLAY:
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(itemId);
                            if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                // Cache and play. A PendingIntent for AudioService's play action
                                // is built with the track index, list id, manager prefix and
                                // title, plus a further PendingIntent that reloads the JSON list.
                                // It is then handed to the cache service as the autoplay target of
                                // the download. Fresh request codes from IdGenerator matter
                                // because PendingIntents are matched by intent and request code,
                                // not by extras; with flags 0, a reused code could return an older
                                // one carrying old extras.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String name = trackItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev897117.app1034306.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio594641_PlaylistManager.getPrefix());
                                if (name != null && !name.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TITLE", name);
                                }
                                Intent loaderIntent = Audio594641_PlaylistManager.createLoadIntent(this, "Audio594641_playlist.json");
                                playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loaderIntent, 0));
                                PendingIntent playTrackPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (playTrackPendingIntent != null) {
                                    // A bound cache service gets a direct call. Otherwise the same
                                    // request goes out as a DOWNLOAD intent with AUTOPLAY true and
                                    // the play PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(trackItem.uri, false, true, playTrackPendingIntent);
                                    } else {
                                        Intent intent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", trackItem.uri);
                                        intent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT", playTrackPendingIntent);
                                        startService(intent);
                                    }
                                    // Analytics
                                    buildEventName();
                                    getString(R.string.Audio594641_activity_title);
                                    Analytics.logEvent("Audio", "Play", "Audio594641");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Plain download, refused for items that are not downloadable and for live
                    // streams. It is a direct call when the cache service is bound, and otherwise
                    // a DOWNLOAD intent with AUTOPLAY false.
                    case MENU_GROUP_DOWNLOAD:
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(itemId);
                            if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.downloadFile(trackItem.uri);
                                }
                            }
                        }
                        break;
                    // Runs only while the cache service is bound.
                    case MENU_GROUP_CANCEL_DOWNLOAD:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem trackItem = playlist.getItem(itemId);
                            if (trackItem != null) {
                                audioCacheService.cancelDownload(trackItem.uri);
                            }
                        }
                        break;
                    case MENU_GROUP_PLAY:
                    case MENU_GROUP_GOTO:
                        playTrack(itemId);
                        // Analytics
                        buildEventName();
                        getString(R.string.Audio594641_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio594641");
                        break;
                    // Pause and stop act only when the row is the current index of the list the
                    // service holds, so the menu on any other row does nothing.
                    case MENU_GROUP_PAUSE:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case MENU_GROUP_STOP:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    // For the row that is current in the service's list, playback seeks to 0, and
                    // the stored progress is also cleared if the cache service is bound. For any
                    // other row only the stored progress is cleared, which needs the cache
                    // service. The rows are redrawn only when something was reset.
                    case MENU_GROUP_RESET_POSITION:
                        if (audioService != null && playlist != null) {
                            boolean handled = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.resumePosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                }
                                handled = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                handled = true;
                            }

                            if (handled) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the cached copy, directly when the cache service is bound and
                    // through a DELETE intent otherwise.
                    case MENU_GROUP_DELETE_CACHE:
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(itemId);
                            if (trackItem != null) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", trackItem.uri);
                                    startService(intent);
                                } else {
                                    audioCacheService.deleteItem(trackItem.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null) {
                    pendingTrackItem = trackItem;
                    showDialog(DIALOG_LOADING_TRACK_INFO);
                }
            }
            // Every menu group handled here reports true, even when a check made it do nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen and chooses how the list arrives. Expandable lists are loaded by the
     * playlist manager unless it is already busy; other lists are built directly from the resource
     * arrays and shown at once. Saved state restores the info dialog fields, the title and the
     * refresh flags. The launch intent's autoplay track is read only on a fresh start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio594641_activity_title);

        // Create music controls
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The control bar layout is inflated into the stub. With NO_ID as the inflated id, the
        // inflated view keeps the id from its own layout.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) indicatorShuffle.setOnClickListener(this);

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) indicatorRepeat.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore the state.
        boolean wasDisplayingInfo = false;
        // wasDisplayingInfo records an info load that was running when the state was saved.
        // Together with showingTrackInfo, it picks the age limit below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            wasDisplayingInfo = pendingTrackItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so recreating the activity does not replay the autoplay.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the playlist manager is loading or expanding the playlist, leave it alone.
        if (!Audio594641_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio594641_track_types, R.array.Audio594641_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While no info dialog is showing or pending, the age limit is 86,400,000 ms (24
                // hours); otherwise 0 is passed.
                boolean updateIfStale = !showingTrackInfo && !wasDisplayingInfo;
                long maxAge = updateIfStale ? 24 * 60 * 60 * 1000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Not expandable: the list is built here from the four resource arrays, with the
                // fixed id and the persisted modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio594641/playlist_29";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio594641_track_files, R.array.Audio594641_track_titles,
                        R.array.Audio594641_track_descriptions, R.array.Audio594641_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // Without saved state, work out whether the playlist can be expanded.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio594641_track_types, R.array.Audio594641_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already in progress gets the refresh progress started, deferred if the
            // menu does not exist yet.
            if (Audio594641_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is kept in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors derive the tints from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id until removeDialog is called. The info view is
     * inflated here and filled by onPrepareDialog on every show. The loading dialog's cancel stops
     * a running loader and removes the dialog, so it is created anew next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_LOADING_TRACK_INFO:
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;

                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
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

        // The share action stays in the action bar only when shareMenuShown is set.
        if (shareMenuShown) {
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (itemShare != null) {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only while needRefreshAction is set. A progress request made
        // before the menu existed is replayed now that refreshMenuItem is set.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any info loader and drops the service reference; onStop releases the binding itself.
     */
    @Override
    public void onDestroy() {
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The refresh item saves the list position before expanding. The share item prefers the
     * service's now-playing text, with the uri appended for a remote item. It then falls back to
     * the list's current item and finally to TrackNames. The shuffle items leave handled false, so
     * super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                // Analytics
                buildEventName();
                getString(R.string.Audio594641_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio594641");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String statusText = "";
                // The no_track placeholder is not shared. For example, a remote item showing that
                // text shares only its uri.
                if (audioService != null && audioService.hasTrack()) {
                    String current = audioService.getNowPlayingText();
                    if (current != null && current.length() > 0 && !current.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, current);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (statusText.length() > 0) {
                            statusText += " ";
                        }
                        statusText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    statusText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to, TrackNames.getName(this, currentIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position, playback state and current index each time the activity leaves
     * the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each section (artist, album, year, shoutcast and description, with its
     * heading and line) is shown only when its text is non-empty. An empty title shows
     * track_has_no_title. For the loading dialog, this starts the loader that fits
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Posting defers the scroll until after layout, when the description has
                        // its height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_LOADING_TRACK_INFO) {
            // Loader choice: a live stream not recorded in lastFailedHtml goes to StreamInfoTask,
            // and a stream that failed before shows empty info at once. An asset goes to
            // AssetInfoTask, and anything else goes to MetadataLoader with its uri. Without a
            // pending item, the loading dialog is removed on a later pass.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask.ItemListener infoListener = new StreamInfoTask.ItemListener() {
                            @Override
                            public void onLoaded(TrackInfo2 trackInfo) {
                                // A failed stream lookup records the uri, so the next request for
                                // it skips the loader.
                                if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                                    lastFailedHtml = item.uri;
                                }
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                        infoLoadTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingTrackItem = item;
                // Shared by the asset and remote loaders. It fills the item fields, then overrides
                // the title only with a non-empty parsed title. Artist, album and year are set as
                // parsed, which may be null.
                TrackInfoListener trackInfoListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo metadata) {
                        infoLoadTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                                    fillTrackInfo(item, null);
                                    if (metadata != null) {
                                        if (metadata.title != null && metadata.title.length() > 0) {
                                            trackInfoTitle = metadata.title;
                                        }
                                        trackInfoArtist = metadata.artist;
                                        trackInfoAlbum = metadata.album;
                                        trackInfoYear = metadata.year;
                                    }
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                    infoLoadTask = assetTask;
                    try {
                        String fileName = item.uri;
                        // The asset path is folder/file. It uses the list folder, or Audio594641
                        // when there is no list, and just the file when the folder is empty. For
                        // example, folder Audio594641 and uri a.mp3 give Audio594641/a.mp3.
                        String folder = playlist != null ? playlist.folder : "Audio594641";
                        String fullPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoLoadTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                MetadataLoader remoteTask = new MetadataLoader(trackInfoListener);
                infoLoadTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Before each display, checks the submenu items that match the persisted shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem menuItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound groups. A grant runs the action for pendingTrackIndex; a
     * denial or an empty result does nothing. The pending fields are cleared for every request
     * code, including those passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable lists react. An EXPANDED status expands again, SAVED reloads with a 24-hour
     * limit, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Reload playlist
            PlaylistStatus playlistStatus = Audio594641_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's live scroll is read just before saving so it can be reapplied after
     * recreation. The keys match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with its START action unless already bound or binding, and registers
     * any receiver not yet registered. Then it syncs the controls. That sync may run before the
     * binding completes, and onServiceConnected syncs again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to Service to get current state
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev897117.app1034306.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev897117.app1034306.Audio594641.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev897117.app1034306.Audio594641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev897117.app1034306.Audio594641.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev897117.app1034306.Audio594641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev897117.app1034306.Audio594641.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, and cancels the
     * cache sync. It then unbinds, unregisters all receivers and drops the cached views so they
     * are looked up again. Finally it stops the progress and the blinking.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio594641_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
        stopBlinking();
    }

    @Override
    protected void onUserLeaveHint() {}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies results from the playlist manager. Loaded and expanded lists take the persisted
     * repeat and shuffle modes, go through syncServicePlaylist, and refresh the list and the
     * icons. NOT_LOADED starts an expansion, and ERROR with status ERROR_EXPANDING stops the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev897117.app1034306.Audio594641.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the reloaded list to the service only if it has none or already plays this one.
                boolean atTrack0 = true;
                // atTrack0 is true only when a service is bound and has either no list or the same
                // playlist, so the later direct setPlaylist never runs with a null service.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    atTrack0 = false;
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist list = Audio594641_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved again at once. The expanded branch does not save,
                    // since the expansion request already asked the manager to save afterwards.
                    savePlaylist();
                    if (atTrack0) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackControls();
                    // Blinking resumes if the service is paused on this list, matching a Paused
                    // broadcast.
                    if (audioService != null && isThisPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev897117.app1034306.Audio594641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev897117.app1034306.Audio594641.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the reloaded list to the service only if it has none or already plays this one.
                boolean atTrack0 = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    atTrack0 = false;
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist list = Audio594641_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (atTrack0) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The refresh progress stops even when no list was returned.
                stopRefreshProgress();
                return;
            }
            // The condition reduces to the action being ERROR, and PLAYLIST_SAVED causes no
            // change. An unknown status name makes valueOf throw.
            if (!"com.mivorio.dev897117.app1034306.Audio594641.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev897117.app1034306.Audio594641.PlaylistManager.broadcast.ERROR".equals(action)) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the service's local broadcasts, but only while the service holds this list.
     * STATE_CHANGED sets the buttons, blinking and title for each state, then redraws the rows.
     * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR
     * shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isThisPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.STATE");
                intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                // Preparing shows pause and a zero time, and Stopped clears the title unless it
                // shows no_track. Playing rebuilds the controls, which restarts the poll, and
                // Paused shows play and starts blinking.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title shows something other than no_track, matching the Stopped
                // case.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
                return;
            }
            if (!"com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev897117.app1034306.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with playback, for each item of the
     * owner's list, on a background thread. owner must be set before execute, and its fields are
     * read from the worker thread. The result is true when any entry was changed, which makes
     * onPostExecute redraw the rows.
     */
    final class TrackCacheSyncTask extends AsyncTask {
        Audio594641 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = owner.playlist;
            boolean result = false;
            if (currentPlaylist != null && owner.audioCacheService != null) {
                boolean isInUse = CachePreferences.isCacheEnabled();
                boolean isInQueue = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // When the service holds another list, every PLAYING or STREAMING entry is set
                    // to STOPPED and no entry gets a new playback state. In that case the
                    // comparison target is AudioItem.empty().
                    boolean isThePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = isThePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem != null) {
                            String filename = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameItem(currentItem);

                            if (owner.audioCacheService.isInCache(filename)) {
                                CacheItem store = owner.audioCacheService.getItem(filename);
                                if (store.pinned) {
                                    // For downloaded items, check that the cached file still exists.
                                    if (!(isInUse && owner.cachedFileExists(store.fileName))) {
                                        // The rule is the same for both pinned and downloaded
                                        // entries. A pinned entry loses the flag when caching is
                                        // off or its file is gone. An unpinned DOWNLOADED entry
                                        // gets the flag when caching is on and the file exists;
                                        // otherwise it drops back to NONE.
                                        owner.audioCacheService.setItemFlag(filename, false);
                                        result = true;
                                    }
                                } else if (store.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isInUse && owner.cachedFileExists(store.fileName)) {
                                        owner.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        owner.audioCacheService.setItemState(filename, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // Start queued downloads and mark items that are no longer playing as stopped.
                                CacheItem.CacheState state = store.state;
                                // QUEUED entries start downloading when auto download is on. A
                                // PLAYING or STREAMING entry that is not the service's current
                                // item is set to STOPPED.
                                if (isInQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isThePlaylist || !isCurrentItem)) {
                                    owner.audioCacheService.setItemState(filename, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            if (isThePlaylist && isCurrentItem) {
                                // Set item to play, pause, or streaming if playing.
                                CacheItem.CacheState newState;
                                // The current item becomes STREAMING or PLAYING while playing and
                                // PAUSED while paused. In any other state it is skipped and keeps
                                // its entry.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setItemState(filename, newState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run, with the same pinned and
                    // downloaded rules as above.
                    int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem != null) {
                            String filename = playlistItem.uri;
                            if (owner.audioCacheService.isInCache(filename)) {
                                CacheItem store = owner.audioCacheService.getItem(filename);
                                if (store.pinned) {
                                    // For downloaded items, check that the cached file still exists.
                                    if (isInUse && owner.cachedFileExists(store.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(filename, false);
                                } else {
                                    if (store.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isInUse && owner.cachedFileExists(store.fileName)) {
                                        owner.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        owner.audioCacheService.setItemState(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return result;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boolean, so the cast result is not null. Cancelled
            // runs skip the redraw.
            Boolean doRefresh = (Boolean) result;
            if (!isCancelled() && doRefresh && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
