/*
 * Shows one playlist of audio tracks and drives playback through a bound AudioService, mirroring
 * its state in the seek bar, time labels, track title and play/pause buttons. The playlist is
 * either built at once from resource arrays or loaded and expanded by Audio594647_PlaylistManager,
 * whose results come back as local broadcasts that replace `playlist` and hand it to the service.
 * Each row's context menu can set the track as a ringtone, notification or alarm sound after a
 * settings-then-storage permission round trip, share it, manage its cache entry, or open a track
 * info dialog filled by a background task. onCreate builds views and starts the playlist work,
 * onStart binds the service and registers the receivers, and onStop undoes both. Shuffle and
 * repeat modes are kept in shared preferences, and the list's scroll position is kept per
 * activity.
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

import java.io.File;
import java.io.IOException;

/**
 * The screen is its own click listener for the transport and mode buttons, and the PlaylistAdapter
 * calls back into it for row clicks and row context menus.
 */
public class Audio594647 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    /**
     * Context menu group ids. Each menu entry uses its group id as the action and its item id as
     * the playlist index, so onContextItemSelected reads both. onCreateItemContextMenu below adds
     * groups 1 to 4 and 6; groups 11 to 19 are only handled in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_RINGTONE              = 1;
    private static final int CONTEXT_MENU_NOTIFICATION          = 2;
    private static final int CONTEXT_MENU_ALARM                 = 3;
    private static final int CONTEXT_MENU_SHARE                 = 4;
    private static final int CONTEXT_MENU_TRACK_INFO            = 6;

    /**
     * Cache and playback group ids. onContextItemSelected handles them with the same
     * index-in-item-id rule.
     */
    private static final int CONTEXT_MENU_DOWNLOAD              = 11;
    private static final int CONTEXT_MENU_CACHE_FILE            = 12;
    private static final int CONTEXT_MENU_CACHE_REMOVE          = 13;
    private static final int CONTEXT_MENU_PLAY                  = 14;
    private static final int CONTEXT_MENU_PLAY_DOWNLOADED       = 15;
    private static final int CONTEXT_MENU_PAUSE                 = 16;
    private static final int CONTEXT_MENU_STOP_CACHED           = 17;
    private static final int CONTEXT_MENU_RESET_CACHED          = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED         = 19;

    /**
     * Sound types for the permission flow. They double as the request codes given to
     * requestPermissions, and onRequestPermissionsResult maps them back to RingtoneManager types.
     */
    private static final int PERMISSION_RINGTONE                = 1;
    private static final int PERMISSION_NOTIFICATION            = 2;
    private static final int PERMISSION_ALARM                   = 3;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_INFO                        = 2;
    private static final int DIALOG_GETTING_INFO                = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound request only for this code.
     */
    private static final int REQUEST_SETTINGS_PERMISSION        = 50;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu replays it once refreshMenuItem is available. It is also saved and
     * restored across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh action stays in the options menu. It is true only for playlists
     * the manager can expand.
     */
    private boolean needRefreshAction;

    private MenuItem refreshMenuItem;

    private View trackInfoView;

    /**
     * Item whose track info is being fetched. onPrepareDialog reads it to start the fetch, and it
     * is saved under "GettingTrackInfo" so a recreated screen still knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The fields down to trackInfoScrollY hold the info dialog's text and scroll offset. They are
     * written by onTrackInfoReady and saved in onSaveInstanceState, so the dialog shows the same
     * content after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Background fetch for the info dialog. Cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewHtml with a live stream's URI. When they are equal, the stream fetch is
     * skipped and the dialog opens without stream status. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;


    /**
     * True when the track arrays need expanding by the playlist manager. onStop then saves the
     * playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * When true, track 0 is played once both the playlist and the service are available.
     * onServiceConnected and refreshTrackList clear it after one attempt.
     */
    private boolean autoPlayPending;

    /**
     * Sound type and row index that wait for a permission result; -1 means nothing is pending.
     * They have to survive a dialog, the system permission prompt, or a trip to the settings
     * screen.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Passed to TrackNames.getName to build share text when nothing better is available.
     */
    int selectedIndex = -1;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Last text given to setTrackTitle, saved as "StatusText". Several checks compare it with the
     * no_track string to tell a real title from the idle placeholder.
     */
    private String currentTitle;

    /**
     * shuffleColor is the primary control color and repeatColor the secondary one.
     * applyThemeColors, called at the end of onCreate, replaces the initial values from the theme.
     */
    private int layoutBgColor;
    private int shuffleColor = 0xdfffffff;
    private int repeatColor = 0xdfffffff;

    /**
     * serviceBound is true once the connection is live. bindRequested stops onStart from binding a
     * second time while a bind is still pending, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Toggled by the blinker on every tick to flash the current-time label while playback is
     * paused.
     */
    private boolean blinkVisible = false;

    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created together with the activity. The info tasks use it to post their results so that
     * dialog work runs through this handler.
     */
    private final Handler handler = new Handler();

    private SeekBar seekBar;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHolder cacheClient;

    private static boolean enabled = true;
    private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();


    /**
     * If the options menu isn't built yet, only records the request; onCreateOptionsMenu calls
     * this again once refreshMenuItem exists and then expands it.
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
     * Clears the pending flag even without a menu item, so a later onCreateOptionsMenu won't show
     * a spinner for work that has already finished.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Single landing point for every info fetch. The stream path passes `info` with null tags, and
     * the file and asset paths pass null `info` with tags. infoTask and pendingItem are cleared at
     * once, so a save that happens before the posted block runs doesn't record a fetch that has
     * already finished. The dialog swap then runs through the handler.
     */
    private void onTrackInfoReady(final AudioItem item, final TrackInfo2 info, final TrackInfo tags) {
        infoTask = null;
        pendingItem = null;
        final Handler h = handler;
        if (h != null) {
            h.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog has to go before the info dialog is shown, otherwise
                    // both would be on screen.
                    removeDialog(DIALOG_GETTING_INFO);
                    // Without a result the title is the item's alone. For example, title
                    // "Song" with description "Live" on a "\n" system gives "Song\n\nLive".
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example with a "\n" separator: item "Radio" and song "Tune" give
                        // "Radio\n\nTune", a blank line between the item title and the current
                        // song.
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines of stream status: online if info.status is non-zero and
                        // offline otherwise, current and unique listeners, peak, maximum and
                        // bitrate. Each value is filled into its string resource.
                        trackInfoShoutcast =
                                getString(info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                + lineSep
                                + getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners)
                                + lineSep
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSep
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSep
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year come from the file's tags and are cleared for a stream,
                    // so the dialog never shows values from an earlier track.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    // The description always comes from the playlist item. The scroll offset is
                    // reset so a new dialog starts at the top.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // fills the views only when it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Re-reads the seek bar on every call because onStop sets the field to null. When there is no
     * service, or the service is playing another playlist, everything is reset to the idle state.
     * Otherwise the UI takes duration, position and title from the service and starts the
     * once-a-second progressUpdater while playing.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if (audioService == null || !isPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows can show a now-playing mark, so the list is redrawn when playback is no
                // longer this screen's.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only taken from the service when nothing useful is shown yet,
                    // so an error message or a now-playing text already on screen isn't
                    // overwritten.
                    if (trackTitleView == null || currentTitle == null || currentTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String curTime;
                    // A position of -1 means the service has none; for example, -1 gives progress
                    // 0 and "0:00".
                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        curTime = TimeFormatter.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        curTime = "0:00";
                    }
                    setTimeCurrent(curTime);
                    int totalTime = audioService.getDuration();
                    String duration = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";
                    setTimeTotal(duration);
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each call. It reads audioService and isPlaylistActive
                // at the time of the drag, not when the listener was set.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // setProgress from the timer also fires this callback. The fromUser check
                        // keeps each tick from seeking, and seeking is skipped when the service is
                        // playing another playlist.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    private int lastRotation = -1;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The base class has set the content layout by the time controls are looked up below,
        // because music_controls is found with findViewById.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio594647_activity_title);

        // The controls are inflated into the stub. With NO_ID as the inflated id, the inflated
        // root keeps the id from its own layout, which lets applyColors find it as
        // R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The button fields may already have been set by updatePlayButtons, so they are looked up
        // only when still null.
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

        // Fixed size lets the RecyclerView skip a relayout of itself when the adapter contents
        // change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // true while the track info dialog is shown or its data is still being fetched
        boolean trackInfoActive;
        // Restores dialog text, the status title and the refresh flags. A saved pendingItem counts
        // as active track info even if the info dialog itself wasn't shown yet.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoActive = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            currentTitle = savedInstanceState.getString("StatusText");
            if (currentTitle != null) {
                setTrackTitle(currentTitle);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        final Intent launchIntent = getIntent();
        // The auto-play track is only read on a fresh launch, so recreating the screen doesn't
        // start the track again.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // There are three cases. If the manager is idle and the list is expandable, the saved JSON
        // is loaded, with a one-day age limit or 0 while track info is active. If the manager is
        // idle and the list is not expandable, the list is built now from the resource arrays. If
        // the manager is busy, only the flags are set, and the result arrives through
        // PlaylistManagerReceiver after onStart registers it.
        if (!Audio594647_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio594647_track_types,
                            R.array.Audio594647_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                // This id must equal the one expandPlaylist uses, because isSamePlaylist
                // comparisons between the screen's and the service's lists rely on it.
                expander.id = "Audio594647/playlist_35";
                expander = expander.addTracks(this,
                        R.array.Audio594647_track_files,
                        R.array.Audio594647_track_titles,
                        R.array.Audio594647_track_descriptions,
                        R.array.Audio594647_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // After recreation the restored playlistExpandable and needRefreshAction are kept;
            // they are computed again only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio594647_track_types,
                                R.array.Audio594647_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio594647_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stores the display rotation at creation in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            lastRotation = rotation;
        }
        // -1 means no explicit text color, so applyThemeColors takes the colors from the toolbar
        // theme.
        applyThemeColors(-1);
    }

    /**
     * When the service connects, the UI is refreshed first and blinks if this playlist is paused.
     * The playlists are then reconciled: an empty service list receives this screen's list, and a
     * service list that is the same playlist replaces the screen's own list and the adapter's
     * list. A service playing another list is left alone. Auto-play runs last, because playTrack
     * hands `playlist` to the service and would otherwise bypass the reconciliation.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // The service is reached through the binder's reference, which may return null; the
            // null checks below allow for that.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Taking the service's instance means the screen and the service share one
                    // current index and playback state from here on.
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // autoPlayTrack takes priority over autoPlayPending; both are used up after one
                // attempt.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            setShuffleModeIconAndRepeat();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared. audioService stays set until onDestroy, so other methods
            // keep calling it after a disconnect.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * On connect, the cache service selects the shared cache file and then loads and merges this
     * screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio594647_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * Reconciles cache entries with the playlist and the player on a background thread. It drops
     * pins and DOWNLOADED states whose files are gone or whose cache is disabled, queues
     * downloads, and sets the current track's PLAYING, STREAMING or PAUSED state. It returns
     * Boolean true when any entry changed, so onPostExecute redraws the list. `owner` must be set
     * before execute because it is used at once.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio594647 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();
                boolean didUpdate = false;
                if (owner.audioService != null) {
                    // When the service plays another list, AudioItem.empty() is used in place of
                    // the current item, so isSameItem compares against that value rather than
                    // against a real track.
                    boolean currentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentTrack = currentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        // Checked for each item, so the cancel in onStop ends the loop between
                        // items rather than after the whole list.
                        if (isCancelled()) break;
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean current = item.isSameItem(currentTrack);
                        if (owner.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            // A pinned entry stays pinned only while caching is enabled and its
                            // file name is non-empty and exists on disk. Otherwise the pin flag is
                            // cleared.
                            if (cacheItem.pinned) {
                                boolean pinnedAndVerified =
                                        cacheEnabled
                                        && owner.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!pinnedAndVerified) {
                                    owner.audioCacheService.setItemFlag(uri, false);
                                    didUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean validDownload =
                                        cacheEnabled
                                                && owner.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (validDownload) {
                                    owner.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                didUpdate = true;
                            }
                            CacheItem.CacheState cacheItemState = cacheItem.state;
                            // Queued entries are downloaded only when auto-download is on and the
                            // item is a downloadable file, not a live stream.
                            if (queueEnabled && cacheItemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.downloadFile(item.uri);
                                }
                            } else if (cacheItemState == CacheItem.CacheState.PLAYING
                                    || cacheItemState == CacheItem.CacheState.STREAMING) {
                                // Any other track still marked PLAYING or STREAMING is set to
                                // STOPPED, so only the service's current item can carry a playing
                                // state.
                                if (!currentPlaylist || !current) {
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    didUpdate = true;
                                }
                            }
                        }
                        // The current item's state follows the player: STREAMING or PLAYING while
                        // playing, depending on isStreaming, and PAUSED while paused. Stopped
                        // leaves it unchanged.
                        if (currentPlaylist && current) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                                didUpdate = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                didUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a service there is no current item, so only the file checks for
                    // pinned and downloaded entries run.
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (owner.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                boolean pinnedAndVerified =
                                        cacheEnabled
                                                && owner.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!pinnedAndVerified) {
                                    owner.audioCacheService.setItemFlag(uri, false);
                                    didUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean validDownload =
                                        cacheEnabled
                                                && owner.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (validDownload) {
                                    owner.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                didUpdate = true;
                            }
                        }
                    }
                }
                return didUpdate;
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return false;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is a Boolean from doInBackground; the list redraws only when something
            // changed and the task wasn't cancelled.
            if (!isCancelled() && ((Boolean) result) == true) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Flashes the current-time label on every blinker tick while paused. stopBlinking makes the
     * label visible again, so it never stays hidden after a tick.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second and reschedules itself only while it is still playing, so
     * the loop ends by itself on pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Every check is needed: without a service there is nothing to control, and the service may be
     * playing another screen's playlist.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Puts a freshly loaded list into the service and keeps the current track. If the service's
     * list is neither the old screen list nor the same playlist as the new one, the method returns
     * early, because that list belongs elsewhere. When the service's index no longer points to its
     * current item, the item is found in the new list by identity and then by URI. For example, a
     * current item moved from index 3 to 5 gives index 5. Invalid indexes are left unset.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Must run before the matches and isSamePlaylist comparisons below.
                Playlist.reset();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // find new index for current item
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so rows and controls keep
                // showing playing or paused after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service takes the new list and restarts from position 0 whenever both a service
            // and a new list exist.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Receives results from the playlist manager service. The five action strings share the
     * PACKAGE prefix, and onStart registers a filter for all five. PLAYLIST_SAVED has no branch
     * here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        final static String PACKAGE = "com.mivorio.dev897117.app1034306.Audio594647.PlaylistManager";
        final static String ACTION_PLAYLIST_LOADED = PACKAGE + ".broadcast.PLAYLIST_LOADED";
        final static String ACTION_PLAYLIST_NOT_LOADED = PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
        final static String ACTION_PLAYLIST_SAVED = PACKAGE + ".broadcast.PLAYLIST_SAVED";
        final static String ACTION_PLAYLIST_EXPANDED = PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
        final static String ACTION_ERROR = PACKAGE + ".broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Whether the service follows this screen's list has to be decided before playlist is
            // replaced below. After the swap, isSamePlaylist() would compare against the new list.
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // A service with no playlist yet also counts as following this screen, so it
                // receives the loaded list below.
                boolean currentAudioPlaylistIsThis = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));

                // The user's saved modes are read before the swap, so the loaded list takes the
                // stored preferences rather than the modes saved with it.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio594647_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    updateServicePlaylist(playlist);

                    refreshTrackList();
                    setShuffleModeIconAndRepeat();
                    // The loaded list is saved again right away, so the saved file carries the
                    // current shuffle and repeat modes.
                    savePlaylist();
                    if (currentAudioPlaylistIsThis) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // The UI is refreshed after the service has the new list, because
                    // isPlaylistActive compares against it.
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved list could be loaded, so the tracks are expanded from the resource
                // arrays; that result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // Same swap as for a load, without the save (expandPlaylist asks the manager to
                // save after expanding) and without the UI refresh. The spinner stops even when no
                // list came back.
                boolean currentAudioPlaylistIsThis = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio594647_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    updateServicePlaylist(playlist);

                    refreshTrackList();
                    setShuffleModeIconAndRepeat();
                    if (currentAudioPlaylistIsThis) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if (ACTION_ERROR.equals(action)) {
                // The status extra must name a PlaylistStatus constant; valueOf throws on any
                // other name. Only ERROR_EXPANDING changes the UI here.
                String status = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Mirrors broadcasts from the audio service in the UI. All of them are ignored while the
     * service plays another screen's list, so this screen's controls keep their idle state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.STATE");
                intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on any other
                // name and on null.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // While preparing, the pause button shows already and the position resets, so
                    // the controls answer at once before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    // The seek bar is looked up again because onStop sets the field to null. A
                    // real title is blanked, while the no_track placeholder is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi reads the duration and starts the progress timer; blinking
                    // stops so the time label stays visible.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, since they can show which track is playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && (currentTitle != null && !currentTitle.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev897117.app1034306.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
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

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True when the URI is non-null and differs from lastBadHtml. For example, with lastBadHtml
     * null every non-null URI counts as new.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private TextView timeCurrentView;

    /**
     * The label is looked up on first use and cached. It is skipped without error when the layout
     * has no such view.
     */
    private void setTimeCurrent(final String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private TextView timeTotalView;

    private void setTimeTotal(final String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * onStop and playTrack set this to null so the next setTrackTitle looks the view up again.
     */
    private TextView trackTitleView;

    /**
     * Does nothing until timeCurrentView has been cached. When it runs, the label is made visible,
     * since the blinker may have stopped it in its hidden phase.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private Toast toast = null;

    /**
     * One Toast is reused, so quick mode taps replace the text rather than queueing several
     * toasts. Empty or null text is ignored.
     */
    private void showToast(final String text) {
        if (text == null || text.length() == 0) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * OFF shows the plain icon in the secondary color. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending with the primary color filter applied at the end. Any
     * other mode takes the OFF look and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = repeatColor;
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = shuffleColor;
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = shuffleColor;
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = repeatColor;
                    indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and switches it to the primary color. SEQUENTIAL and any
     * other mode set the shuffle icon in the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = repeatColor;
                    break;
                case SHUFFLE:
                    color = shuffleColor;
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = repeatColor;
                    indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Both buttons call the same listener, which tells them apart by the `which` argument. Back or
     * a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                DialogInterface.OnClickListener confirm,
                DialogInterface.OnCancelListener cancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, confirm)
                .setNegativeButton(android.R.string.cancel, confirm)
                .setOnCancelListener(cancel)
                .create().show();
    }

    /**
     * Track to play once the service and the playlist are ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Publishes a playlist shell with this screen's id and modes as the manager's current list,
     * then asks the manager to expand the resource arrays into it and save the result. The shell
     * has to be set before the service starts. The answer comes back as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev897117.app1034306.Audio594647.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio594647_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio594647/playlist_35";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio594647_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594647_track_files);
        serviceIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594647_track_titles);
        serviceIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594647_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594647_track_types);
        serviceIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594647_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshProgress();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the arrays instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent("com.mivorio.dev897117.app1034306.Audio594647.PlaylistManager.action.LOAD", null, this, Audio594647_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594647_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * The manager saves its current playlist, so this screen's list is set there before the
     * service is started.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev897117.app1034306.Audio594647.PlaylistManager.action.SAVE", null, this, Audio594647_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594647_playlist.json");
        Audio594647_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * A device with no TelephonyManager is treated as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null) return true;
        int type = telephonyManager.getPhoneType();
        return type != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 there is no runtime gate on writing system settings, so this always passes
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Second step of the sound flow. The pending type and index are stored first because the
     * dialog and the system prompt report back later. Without the storage permission, a rationale
     * dialog or the system prompt follows, and the type serves as the request code. With the
     * permission granted, the sound is set at once and the pending values are cleared.
     */
    private void requestStoragePermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingPermissionType is read when the button is tapped,
                                    // which by then equals the `type` stored above.
                                    ActivityCompat.requestPermissions(Audio594647.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                        }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            switch (type) {
                case PERMISSION_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * First step of the sound flow when settings can't be written. Confirming opens the system
     * write-settings screen for this package, and onActivityResult continues with the storage
     * step. Declining or cancelling clears the pending request.
     */
    private void requestSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + "com.mivorio.dev897117.app1034306"));
                            startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings screen leads on to the storage permission step only if
        // writing settings is now allowed and a request is still pending. Otherwise the request is
        // dropped.
        if (requestCode == REQUEST_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The callback doesn't carry the row, so the index comes from pendingPermissionIndex. The
     * pending values are cleared afterwards in every case, including a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and for ringtones a device with phone service. Each failure shows its own toast.
     * When all pass, SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int index, int type) {
        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio594647.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager types;
     * every caller in this class passes one of those three.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Builds the row's menu with group = action and item id = row index. Track info needs a real
     * item. Ringtone is offered only on devices with phone service, and the other entries follow
     * their enabled flags.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareContextEnabled) {
            menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * currentTitle is recorded even when the view is absent, so the text is still saved with the
     * instance state.
     */
    private void setTrackTitle(final String title) {
        currentTitle = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    public void onItemClick(int index) {
        // A negative index never reaches playTrack.
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getString(R.string.Audio594647_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio594647");
    }

    /**
     * The screen's list moves to the index even when the service is absent. Only with an adapter
     * item and a service is the list handed to the service, followed by a PLAY intent carrying the
     * index. When not yet bound, the same intent is used to bind, and the UI updates on connect.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the row index; -1 means the item didn't come from a playlist row, so
        // it goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        switch (item.getGroupId()) {
            // Only the progress dialog is shown here; onPrepareDialog starts the fetch for
            // pendingItem.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                return true;
            // Sound entries go through the settings step first when the app can't write settings,
            // and the storage step follows from onActivityResult.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_RINGTONE, index);
                    } else {
                        requestSettingsPermission(PERMISSION_RINGTONE, index);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_NOTIFICATION, index);
                    } else {
                        requestSettingsPermission(PERMISSION_NOTIFICATION, index);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_ALARM, index);
                    } else {
                        requestSettingsPermission(PERMISSION_ALARM, index);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (shareContextEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String str = describeTrack(audioItem);
                            if (str.length() == 0) {
                                // A zero-length text from describeTrack falls back to the name
                                // TrackNames gives for selectedIndex.
                                str = getString(R.string.listening_to, TrackNames.getName(this, selectedIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, str);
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
            // Downloads a file track and plays it when done. The play intent carries the index,
            // the playlist id, the manager prefix, the title, and a PendingIntent that reloads the
            // saved playlist file. A bound cache service receives the play PendingIntent directly;
            // otherwise a DOWNLOAD intent with AUTOPLAY carries it.
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two separate request codes from IdGenerator.next keep the play
                        // PendingIntent and the nested load PendingIntent from being matched to
                        // each other or to earlier ones.
                        int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        final PendingIntent loadPlaylistIntent;
                        {
                            Intent startIntent = new Intent("com.mivorio.dev897117.app1034306.audio.action.PLAY", null, Audio594647.this, AudioService.class);
                            startIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", index);
                            startIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                startIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            startIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_MANAGER_PREFIX", Audio594647_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                startIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio594647_PlaylistManager.createLoadIntent(this, "Audio594647_playlist.json");
                            startIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            loadPlaylistIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                        }
                        if (loadPlaylistIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, loadPlaylistIntent);
                            } else {
                                Intent cacheDownloadIntent =
                                        new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheDownloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", audioItem.uri);
                                cacheDownloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", true);
                                cacheDownloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT", loadPlaylistIntent);
                                startService(cacheDownloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio594647_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio594647");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain caching without auto-play: through the bound cache service when present, or a
            // DOWNLOAD start intent with AUTOPLAY false.
            case CONTEXT_MENU_CACHE_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent startIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", audioItem.uri);
                            startIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", false);
                            startService(startIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Needs the bound cache service; without it the entry does nothing.
            case CONTEXT_MENU_CACHE_REMOVE:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_DOWNLOADED:
                playTrack(index);
                getEventName();
                getString(R.string.Audio594647_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio594647");
                break;
            // Pause and stop apply only to the current track of the service's playlist when that
            // is this screen's list.
            case CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_STOP_CACHED:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // For the current track the player also seeks to 0, and its cached progress resets
            // when the cache service is bound. Other tracks only get their cached progress reset.
            case CONTEXT_MENU_RESET_CACHED: {
                boolean updated = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes through the bound cache service, or through a DELETE start intent when it
            // isn't bound.
            case CONTEXT_MENU_DELETE_CACHED:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent cacheDeleteIntent =
                                    new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheDeleteIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", audioItem.uri);
                            startService(cacheDeleteIntent);
                        } else {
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
     * Shuffle and repeat modes live in this named preferences file, while the list position uses
     * getPreferences, which is private to this activity.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev897117.app1034306.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored. A stored name that isn't a ShuffleMode
     * constant makes valueOf throw, and null comes back only when the preferences are null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleName);
        }
        return mode;
    }

    /**
     * Falls back to the screen's list, then to the service, then to SEQUENTIAL, but only when the
     * preferences produced no mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                mode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Defaults to OFF when nothing is stored. A stored name that isn't a RepeatMode constant makes
     * valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                mode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Turning shuffle on reshuffles the screen's list. The service's list is shuffled only when
     * there is no screen list to compare with or its order differs from the screen list. The mode
     * is then committed synchronously so getShuffleMode reads it at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service gets the mode through its setter and the screen's list through its field. The
     * mode is then committed synchronously like shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setShuffleModeIconAndRepeat() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Creates the adapter once and later only swaps its playlist, so scroll state and view holders
     * are kept. Auto-play runs only when both the list and the service exist, and autoPlayPending
     * is cleared in that case even when nothing plays.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio594647));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentAudioPlaylistIsThis = playlist.isSamePlaylist(audioService.getPlaylist());
                // This reads as isStopped() || (isPaused() && not this playlist), because &&
                // binds tighter than ||. autoPlayTrack is used up even when nothing is played.
                if (audioService.isStopped() || audioService.isPaused() && !currentAudioPlaylistIsThis) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean currentAudioPlaylistIsThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !currentAudioPlaylistIsThis) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }

    }

    /**
     * Scrolls to the stored first visible row, or 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) saved as 0, along with the
     * playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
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
    }

    /**
     * Builds "listening to" text. Title "Song" with artist "A" and year "Y" gives "Song (A, Y)".
     * With only album "B" it gives "Song (B)". The URI follows after a space when isRemote is true.
     * Without a title the URI alone is used, or an empty string.
     */
    private String describeTrack(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) title += ", " + album;
                        if (hasYear) title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    title = audioItem.uri;
                } else {
                    title = "";
                }
            }
            result = title;
        }
        // The result is always wrapped in the listening_to string, even when it is empty.
        return getString(R.string.listening_to, result);
    }

    /**
     * Managed dialogs are built once per id and cached until removeDialog. The info view is kept
     * in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its children. OK or
     * cancel clears showingTrackInfo, and cancelling the progress dialog also cancels the running
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_INFO:
                ProgressDialog infoDialog = new ProgressDialog(this);
                dialog = infoDialog;
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // This only acts while a task exists; otherwise cancelling just closes the
                        // dialog without removing it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, so it refreshes cached dialogs with the current fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Artist, album, year, stream status and description each show their heading, rule and
            // text only when the field is non-empty. An empty title shows track_has_no_title.
            case DIALOG_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the text has been laid out;
                                // scrolling earlier would be limited by the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            // Chooses the fetch. A live stream with a new URI gets StreamInfoTask, and one equal
            // to lastBadHtml shows empty status at once. An asset gets AssetInfoTask on its file
            // descriptor, and any other file gets MetadataLoader on its URI. Every path ends in
            // onTrackInfoReady.
            case DIALOG_GETTING_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.ItemListener callback = new StreamInfoTask.ItemListener() {
                                @Override
                                public void onLoaded(TrackInfo2 result) {
                                    onTrackInfoReady(item, result, null);
                                }
                            };
                            infoTask = new StreamInfoTask(callback);
                            ((StreamInfoTask) infoTask).execute(new String[]{item.uri});
                        } else {
                            onTrackInfoReady(item, TrackInfo2.empty(), null);
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                onTrackInfoReady(item, null, result);
                            }
                        };
                        if (item.isAsset()) {
                            infoTask = new AssetInfoTask(callback);
                            try {
                                // The folder is prefixed to the asset name: folder "music" and URI
                                // "a.mp3" give "music/a.mp3". A null or empty folder leaves
                                // "a.mp3", and without a playlist the folder is "Audio594647".
                                String assetFilename = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : "Audio594647";
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetFilename = audioFolder + "/" + assetFilename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                                ((AssetInfoTask) infoTask).execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                final Handler h = handler;
                                if (h != null) {
                                    h.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_INFO);
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_INFO);
                                            isNewHtml(item.uri);
                                        }
                                    });
                                }
                            }
                        } else {
                            infoTask = new MetadataLoader(callback);
                            ((MetadataLoader) infoTask).execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item the progress dialog is removed in a posted runnable,
                    // which runs after the current showDialog call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected String getActivityType() {
        return "Audio";
    }

    private static String getEventName() {
        return "Audio".toLowerCase()+"_event";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio594647_activity_title);
    }

    @Override
    protected boolean shouldShowAds() {
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Mirrors onStart. It saves an expandable list if the manager isn't busy, cancels the cache
     * sync, unbinds, and unregisters all three receivers. The cached views are dropped so they are
     * looked up again after a restart. audioService itself stays set until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio594647_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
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
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
        stopBlinking();
    }

    /**
     * A background of -1 leaves the controls' background unchanged; the text color goes on to
     * applyThemeColors.
     */
    @Override
    protected void applyColors(final int background, final int textColor) {
        if (background != -1) {
            layoutBgColor = background;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(layoutBgColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * The primary color comes from the caller, or for -1 from the toolbar theme's primary text
     * color. The secondary color starts equal to it and is replaced by the theme's secondary text
     * color when a toolbar theme exists. Play, pause, prev, next, title and both time labels get
     * the primary color; the shuffle and repeat indicators get the secondary one.
     */
    private void applyThemeColors(final int mainTextColor) {

        if (mainTextColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.shuffleColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.shuffleColor = mainTextColor;
        }
        this.repeatColor = shuffleColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            repeatColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), shuffleColor);
        }

        int color = shuffleColor;
        ImageView playButtonColor = (ImageView)findViewById(R.id.play);
        if (playButtonColor != null) {
            playButtonColor.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonColor = (ImageView)findViewById(R.id.pause);
        if (pauseButtonColor != null) {
            pauseButtonColor.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTrackTitle = (TextView)findViewById(R.id.track_title);
        if (currentTrackTitle != null) {
            currentTrackTitle.setTextColor(color);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(color);
        }
        ImageView prevTrack = (ImageView)findViewById(R.id.prev);
        if (prevTrack != null) {
            prevTrack.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextTrack = (ImageView)findViewById(R.id.next);
        if (nextTrack != null) {
            nextTrack.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        color = repeatColor;
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(shuffleColor);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is pending, so onCreate's getParcelable returns null
        // otherwise.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is skipped and the restore uses 0.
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

        outState.putString("StatusText", currentTitle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause, so it survives even when onStop isn't
        // reached.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds with a START action unless a bind is done or pending, and registers the service,
     * ringtone and playlist manager receivers if they aren't registered yet. updatePlaybackUi may
     * run before the service connects, which gives the idle UI until onServiceConnected refreshes
     * it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev897117.app1034306.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED");
            // TRACK_CHANGED is in the filter but has no branch in AudioServiceReceiver, so it
            // passes without effect.
            filter.addAction("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1034306.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PlaylistManagerReceiver.ACTION_PLAYLIST_LOADED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_SAVED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_EXPANDED);
            filter.addAction(PlaylistManagerReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Only expandable lists are refreshed on return. EXPANDED status re-expands the arrays, and
     * SAVED reloads the file with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio594647_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {

                loadPlaylist(86400000L);

            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The running info task is cancelled and the service reference dropped before the base class
     * tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Share is forced into the action bar when enabled and removed otherwise. The refresh item is
     * kept only when needRefreshAction is set, and it is stored so startRefreshProgress can expand
     * it, with a request made before the menu existed replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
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
     * Checks the radio item that matches the current modes each time the menu opens, so a change
     * made with the indicator buttons shows up.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem radioButton = submenu.findItem(
                        mode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem radioButton = submenu.findItem(resId);
                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * `saved` marks the item as handled here. Repeat choices need a playlist and fall through to
     * the base class without one, while shuffle changes work without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean saved = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio594647_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio594647");
                saved = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    saved = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    saved = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    saved = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                saved = true;
                break;
            // With a service track, the message is the listening_to text around the now-playing
            // text, followed by the URI for a remote item. Otherwise it is described from the
            // list's current item. If still empty, it falls back to the TrackNames name.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, TrackNames.getName(this, selectedIndex));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                saved = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                saved = true;
                break;
        }

        return saved || super.onOptionsItemSelected(item);
    }

    /**
     * `visible` means the service reports playing; pause shows only when that holds and the
     * service plays this screen's list, and play shows otherwise.
     */
    private void updatePlayButtons(final boolean visible) {
        boolean isPlaying = false;
        if (visible && isPlaylistActive()) {
            isPlaying = true;
        }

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

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        Intent intent;
        int id = view.getId();
        // Hands this list to the service and plays its current index, or 0 without a list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio594647_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio594647");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this list, prev and next go to the service. Otherwise only
            // the screen's own selection moves and the rows are redrawn.
            if (isPlaylistActive()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves to the next repeat mode: OFF → ONE_TRACK → ALL_TRACKS → OFF, with a
            // toast naming the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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
