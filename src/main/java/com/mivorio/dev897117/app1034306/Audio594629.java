/*
 * Runs one audio screen: a track list with play, pause, next, previous, shuffle and repeat
 * controls, kept in step with a bound playback service and an optional cache service. The playlist
 * is either built at once from resource arrays or loaded and expanded by
 * Audio594629_PlaylistManager, which answers through local broadcasts that PlaylistManagerReceiver
 * turns into a new playlist field, a refreshed adapter and a hand-over to the service. Playback
 * state flows back the same way through AudioServiceReceiver, while a one-second poller and a
 * blinker keep the seek bar and the elapsed time current. Binding and receiver registration happen
 * in onStart and are undone in onStop. Shuffle and repeat modes are stored in shared preferences.
 * The set-as-sound flow keeps its request code and row in pendingPermissionRequest and
 * pendingPosition across the settings screen, the permission prompt and their callbacks.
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
import com.mivorio.dev897117.app1034306.Playlist.RepeatMode;
import com.mivorio.dev897117.app1034306.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the row click and context-menu
 * callback of PlaylistAdapter. A row click plays that row. Each context-menu entry carries the row
 * index as its item id and the action as its group id.
 */
public class Audio594629 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstRun = true;
    /**
     * Shared by every instance of this screen. shouldShowAds asks it with the key "none".
     */
    private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();

    /**
     * Stored with getPreferences, the activity-private file, while the two mode keys below go to
     * the named file returned by getPrefs.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * Holds the ShuffleMode enum name. loadShuffleModePref turns it back with valueOf, so any
     * stored value must be a constant name.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Holds the RepeatMode enum name, written by setRepeatMode and read back with valueOf in
     * loadRepeatModePref.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Written together with CURRENT_TRACK_KEY by saveListPosition into the activity-private
     * preferences, next to the scroll position.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Bundle key for the item whose track info was being fetched. Its presence in onCreate forces
     * a playlist reload with a zero max age.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * Bundle key for lastBadHtml, so the uri that isNewBadHtml compares against survives
     * recreation.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";

    /**
     * Ids for the managed dialogs. onPrepareDialog tests the literal 2 for the info dialog, so
     * that check and this value must stay equal.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    /**
     * Saved only while the info dialog is visible. onCreate reads it with a default of 0, so a
     * missing key scrolls to the top.
     */
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";

    /**
     * Remembers that refresh progress was requested before the options menu existed, so
     * onCreateOptionsMenu can start it after recreation.
     */
    private static final String START_PROGRESS_WHEN_REFRESH_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Request codes for the runtime storage permission. requestStoragePermissionForSetting and
     * onRequestPermissionsResult each map 1, 2 and 3 to RingtoneManager's ringtone, notification
     * and alarm types.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Request code for the system write-settings screen. It is kept apart from the 1 to 3 range so
     * that onActivityResult can recognise the return from that screen.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Obtained in onCreate. All three receivers register through it in onStart, so they only see
     * broadcasts sent inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Last text given to setTrackTitle. It is kept even while the view is missing, so that
     * updatePlayerControls and the receivers can compare it with the no_track placeholder and the
     * bundle can restore it.
     */
    private String trackTitleText;

    // Colors
    private int tintColor;
    private int secondaryTint;
    /**
     * Background colour last passed to applyColors. It is kept only when that argument is not -1.
     */
    private int accentColor;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it. It is saved in the bundle, so a rotation shows the dialog again.
     */
    boolean showingTrackInfo;

    /**
     * Values shown by onPrepareDialog. Either showTrackInfo or TrackInfoReadyListener fills them
     * just before showDialog, and they round-trip through the bundle.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Inflated once per dialog creation in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Declared volatile because it is read from lookup callbacks as well as the main thread.
     * isNewBadHtml only allows a live-stream lookup when the stream uri differs from this value.
     */
    volatile String lastBadHtml;

    /**
     * Item whose info is being looked up. Context-menu group 6 sets it before showing the progress
     * dialog, and onPrepareDialog reads it to start the task. Result handlers, cancel and
     * onDestroy clear it, and it is parcelled into the bundle while a lookup is in flight.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Running info lookup, if any. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * True when the playlist comes from the playlist manager instead of being built inline. In
     * that case onStop saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is also saved in the bundle.
     */
    private boolean needRefreshAction;
    private boolean startProgressPending;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the current one
     * instead of queuing another.
     */
    private Toast toast = null;
    private MenuItem refreshMenuItem;
    /**
     * Playlist this screen shows. It can be replaced by the service's own instance when both
     * describe the same list, and by each playlist the manager broadcasts.
     */
    private Playlist playlist;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Same ServiceConnection instance for bind and unbind, created once in the constructor.
     */
    private ServiceConnection playerConnection;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested keeps onStart from
     * issuing a second bind while one is outstanding, and playTrack sets it before binding.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Flags that gate the context-menu entries and the share option. All start true in the
     * constructor.
     */
    private boolean showSetRingtone;
    private boolean showSetNotification;
    private boolean showSetAlarm;
    private boolean showShareItem;
    private boolean showShareOption;
    /**
     * Row index from the "AutoPlayTrack" intent extra, -1 for none. setupAdapter or
     * onServiceConnected consumes it once and then resets it to -1.
     */
    private int autoPlayTrack;
    /**
     * Request to play row 0 once service and playlist are both ready. onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode;
    private boolean blinkVisible;
    private Blinker progressBlinker;
    private final Handler uiHandler = new Handler();
    private Runnable progressUpdater;
    /**
     * Request code and row of a set-as-sound request in progress, with -1 in both meaning none.
     * They carry the request across the confirm dialog, the write-settings screen and the runtime
     * permission prompt.
     */
    private int pendingPermissionRequest;
    private int pendingPosition;
    /**
     * Starts at -1 and is passed to TrackNames.getName when share text has to fall back to a name.
     */
    int currentIndex;
    /**
     * Display rotation captured in onCreate. It stays -1 when no display is returned.
     */
    private int displayRotation;
    private CacheHolder cacheStatusTask;
    /**
     * Background pass that reconciles cache states. onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection;

    /**
     * The callbacks and runnables are built here once per instance, so the same ServiceConnection
     * object reaches both bindService and unbindService.
     */
    public Audio594629() {
        currentIndex = -1;
        pendingPermissionRequest = -1;
        pendingPosition = -1;
        playerMode = PlayerType.STREAM;
        // Placeholder tint used until applyThemeColors, called at the end of onCreate, sets
        // tintColor and secondaryTint from the theme or from applyColors.
        tintColor = -536870913;
        secondaryTint = -536870913;
        serviceBound = false;
        bindRequested = false;
        showSetRingtone = true;
        showSetNotification = true;
        showSetAlarm = true;
        showShareItem = true;
        showShareOption = true;
        blinkVisible = false;
        displayRotation = -1;
        autoPlayTrack = -1;
        // Handles binding to the playback service. Binding starts in onStart or in playTrack.
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                // The binder carries a reference to the service object. Later checks allow for
                // audioService being null after this line.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                // Brings seek bar, times, title and buttons in line with the service as soon as it
                // is known.
                updatePlayerControls();
                // The service is paused on this screen's playlist, so the elapsed time starts
                // blinking, as it does on a Paused broadcast.
                if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
                // If the service has no list or an empty one, it receives this playlist. If it
                // already holds the same list, the activity and the adapter adopt the service's
                // instance so that current index and playback state are shared. A different
                // non-empty list is left untouched.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        // The service's resume position and auto-resume flag are cleared whenever
                        // this screen hands over or adopts a playlist.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A row requested through the intent wins over pendingAutoPlay. Either way
                    // both requests are cleared after one play. Unlike setupAdapter, this path
                    // does not first check whether the service is stopped.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else {
                        if (pendingAutoPlay) {
                            playTrack(0);
                            pendingAutoPlay = false;
                        }
                    }
                }
                // The indicators reflect the stored preferences. Playlist and service only serve
                // as fallbacks when no preferences are available.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared. audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };
        // Handles binding to the cache service. On connect it selects "audio_cache.dat" and merges
        // this screen's own cache file into it.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Audio594629_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheBound = false;
                // The task holder is dropped together with the connection.
                cacheStatusTask = null;
            }
        };
        // Each tick flips the elapsed-time view between visible and invisible. It runs while
        // playback is paused and is stopped by showCurrentTime.
        progressBlinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    // Flips the flag so the next tick does the opposite. The first tick after a
                    // start uses the constructor value false and hides the view.
                    blinkVisible = blinkVisible ? false : true;
                }
            }
        });
        // Polls the service position once a second. It re-posts itself only while the service
        // reports playing, so polling ends by itself on pause or stop. updatePlayerControls starts
        // it.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // getPosition returns -1 when there is no position. The text then reads
                        // "0:00" instead of a formatted value.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Collapses the refresh item's action view, which stops the busy indicator, and drops any
     * pending start request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Expands the refresh item's action view as a busy indicator. When the menu has not been
     * created yet, for example while onCreate runs, startProgressPending is set instead, so
     * onCreateOptionsMenu can start it later.
     */
    private void updateRefreshProgress() {
        boolean temp = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            temp = false;
        }
        startProgressPending = temp;
    }

    /**
     * Looks the seek bar up again on each call, because onStop drops it. If the service is bound
     * and holds this playlist, the controls mirror its track, position and duration. Otherwise
     * everything is reset to the no-track defaults and the rows are redrawn.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Without a loaded track the bar is enabled but left at 0, and the times are not
                // touched.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only taken from the service when no text is shown yet or the
                    // text is the no_track placeholder. Text set earlier by a broadcast stays.
                    if (trackTitleView == null || trackTitleText == null || trackTitleText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // The local first holds the position and then the duration. For both, -1 from
                    // the service is shown as "0:00".
                    int createNamePix = audioService.getPosition();
                    if (createNamePix != -1) {
                        seekBar.setProgress(createNamePix);
                        setCurrentTimeText(TimeFormatter.format(createNamePix));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    createNamePix = audioService.getDuration();
                    if (createNamePix != -1) {
                        setTotalTimeText(TimeFormatter.format(createNamePix));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second progressUpdater only while audio is actually playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call. Only drags by the user seek, and only
                // while this playlist is on the service. The elapsed text follows the thumb in
                // both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Service missing or playing another list: the controls are disabled and show
                // "0:00", the placeholder title and a play button. showCurrentTime makes sure a
                // blink does not leave the time hidden.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();
                // trackList is set in onCreate before any caller can reach this point.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist object goes to the manager through its static current-playlist slot. The intent
     * only carries the SAVE action and the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594629.PlaylistManager.action.SAVE", null, this, Audio594629_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594629_playlist.json");
        Audio594629_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and forces the elapsed time visible. Without this a blink could end with the
     * text hidden.
     */
    private void showCurrentTime() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text for one item. With a title, available album, artist and year go into
     * parentheses in that order, joined by commas. A remote item also gets its uri appended after
     * a space. With no title the uri alone is used. A null item gives an empty description.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", album "Live", no artist, year "2001" gives "Song (Live,
                // 2001)". With no album, artist or year the title stands alone without
                // parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    description = title + " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }
                // Remote items add their address so the recipient can open the stream, for example
                // "Song (Band) " followed by the uri.
                if (audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        // The description is always wrapped in the listening_to format, even when it is empty.
        return getString(R.string.listening_to, description);
    }

    /**
     * Asks the playlist manager to load the saved playlist file. maxAge goes along as the max-age
     * extra in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void startLoadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594629.PlaylistManager.action.LOAD", null, this, Audio594629_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594629_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields from live-stream metadata and shows the info dialog. The task and
     * pending-item fields are cleared at once, and the dialog work is posted to uiHandler, which
     * was created with the activity on its thread, because the lookup may report from another
     * thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog before the result dialog opens.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String extraInfo;
                    // TrackInfo2.empty() is compared by identity as the "no metadata" marker.
                    // In that case only the title is shown, with no listener statistics.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = audioItem.title;
                        extraInfo = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        // A current song title goes below the item title after a blank line, for
                        // example "Radio X", a blank line, then "Artist - Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Builds the statistics block line by line: the online or offline status
                        // from info.status, then current and unique listeners, peak, maximum and
                        // bitrate.
                        extraInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        extraInfo += lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        extraInfo += lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        extraInfo += lineSep + getString(R.string.metadata_max_listeners, info.maxListeners);
                        extraInfo += lineSep + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are blanked so that tags from an earlier lookup do
                    // not appear for a stream.
                    trackInfoShoutcast = extraInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, updates the
     * indicator, stores the mode name and shows the optional message. On SHUFFLE the activity list
     * is shuffled first. The service list is shuffled only when its order differs afterwards, so a
     * shared instance is not shuffled twice.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String str) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean reshuffle = true;
                if (playlist != null) {
                    reshuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by enum name, and commit writes it synchronously before the
                // toast appears.
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the active tint. Every other mode
     * resets the icon and uses the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Only ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS and ONE_TRACK end with the active
     * tint, OFF and unknown values with the inactive tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator and stores the mode
     * name. The menu path passes a null message, so no toast appears there, while the indicator
     * button passes one.
     */
    private void setRepeatMode(RepeatMode repeatMode, String str) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Uses the same listener for OK and Cancel, so the listener tells the buttons apart by
     * `which`. Dismissing with back goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Exactly one of the two buttons is visible. showingPlay is true only when playing is asked
     * for and this playlist is on the service, and in that case the pause button shows and play
     * hides.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showingPlay = playing && isCurrentPlaylistPlaying() ? true : false;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showingPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for a non-null uri that differs from lastBadHtml, and false for null.
     * onPrepareDialog only queries a live stream when this returns true.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Second step of setting a sound. It stores code and row, then either asks with a rationale
     * dialog first, asks the system directly, or, when permission is already granted, calls
     * setAsSound at once and clears the pending state. The system prompt answers in
     * onRequestPermissionsResult, which reads pendingPosition.
     */
    private void requestStoragePermissionForSetting(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field because the dialog answers later. It still
                                // holds requestCode unless another request replaced it meanwhile.
                                ActivityCompat.requestPermissions(Audio594629.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Already granted: 1, 2 and 3 map to ringtone, notification and alarm. Any other code
            // sets nothing but still clears the pending state.
            switch (requestCode) {
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Null and empty texts are ignored. The single Toast is created on first use and then only
     * gets new text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * First step of setting a sound when WRITE_SETTINGS is missing. After confirmation it opens
     * the system screen for this app. onActivityResult picks the request up again with
     * PERMISSION_REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri opens the settings screen directly on this application's
                        // entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev897117.app1034306"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        return;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * The view is looked up once and cached. Missing views are skipped.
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
     * textColor -1 means the colour is taken from the toolbar theme. Without a toolbar_theme
     * attribute tintColor keeps its earlier value. secondaryTint is derived from tintColor through
     * the same theme, or equals it when there is none. Buttons and texts get the primary tint, the
     * two mode indicators the secondary one.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                tintColor = textColor;
            }
        } else {
            tintColor = textColor;
        }

        // Computed after tintColor is final, so the secondary colour always derives from the
        // colour just chosen.
        secondaryTint = tintColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(tintColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start with the inactive tint here. updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint when their mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(tintColor);
        }
    }

    /**
     * Theme hook from the base activity. -1 for the background leaves it unchanged. The text
     * colour is handed on, where -1 also means theme-derived.
     */
    @Override
    protected final void applyColors(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            accentColor = backgroundColor;
            LinearLayout layout_;
            if ((layout_ = (LinearLayout) findViewById(R.id.music_controls)) != null) {
                layout_.setBackgroundColor(accentColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Builds the long-press menu of one row. Every entry carries the row index as item id and its
     * action as group id: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An invalid index
     * gives an empty menu. A null item gets the generic header and no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone is only offered on devices that report a phone type.
            if (showSetRingtone && hasTelephony()) {
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (showSetNotification) {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showSetAlarm) {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist and item exist, the item is not
     * a live stream and, for ringtones only, that the device has telephony. Each failure gets its
     * own toast. On success SetRingtoneService receives the item, the playlist folder and the
     * sound type.
     */
    private void setAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist to the row and sends the service the playlist plus a play intent with the
     * index. The item is read through the adapter, so a missing adapter or service leaves only the
     * index changed.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The service always receives the activity's playlist here, which replaces whatever
            // list it held before.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes setTrackTitle look it up again.
            trackTitleView = null;
            // When bound for the first time, onServiceConnected
            // refreshes the controls, so they are only refreshed directly when already bound.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * The text is kept in trackTitleText even when the view cannot be found yet.
     */
    private void setTrackTitle(String title) {
        trackTitleText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its label. Other values throw IllegalArgumentException. The
     * callers here only pass the three constants.
     */
    private String getSoundTypeName(int soundType) {
        int temp;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                temp = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                temp = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                temp = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(temp);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. An empty playlist
     * carrying id, load mode, current modes and owner class goes through the manager's static
     * slot, and the intent names the four arrays, the file and the request to save afterwards. The
     * refresh indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594629.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio594629_PlaylistManager.class);
        // The id must match the one used in onCreate, because playlists are compared across
        // builds.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio594629/playlist_18";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio594629_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594629_track_files);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594629_track_titles);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594629_track_descriptions);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594629_track_types);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594629_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshProgress();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the scroll
     * position. With a service bound it runs a pending auto-play. autoPlayTrack is left as it is
     * while no service is bound, so onServiceConnected can use it later.
     */
    private void setupAdapter() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio594629));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is applied before any auto-play starts playback.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay only starts when the service is stopped or is paused on a
                // different playlist. It never replaces something already playing or the same
                // paused list. autoPlayTrack is cleared even when nothing was played.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending here, and pendingAutoPlay is already false.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /** Brings the service's play position and state over to a newly loaded playlist and hands it to the service. */
    private void syncServicePlaylist(Playlist loaded) {
        // When the service has no playlist, the loaded one is handed over directly. Otherwise the
        // service's current state is carried over first. A service playing an unrelated list is
        // left alone by the early return.
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // Static reset on Playlist that runs before any comparison.
                Playlist.reset();
                // When the service's list matches the activity's playlist, the index search is
                // skipped and only the playback state is copied.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service's index is kept when its item still equals the item being
                    // played. Otherwise the playing item is searched in the loaded list, first by
                    // item, then by uri. Example: index 3 now holds a different item and the
                    // playing item sits at 5 in the new list, so 5 is used.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found or is out of range is not applied, and the loaded
                    // list keeps its own current index.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state so rows and controls show the
                // same state.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Named preference file shared by mode settings. Mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev897117.app1034306.AudioActivity", 0);
    }

    /**
     * The stored preference wins. Because OFF is the read default, the playlist, service and OFF
     * fallbacks only come into play when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode result = loadRepeatModePref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the final default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode result = loadShuffleModePref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        RepeatMode result;
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
            // name.
            result = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
        } else {
            result = null;
        }
        return result;
    }

    private ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        ShuffleMode result;
        if (prefs != null) {
            result = ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Scrolls to the row index saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int pos = prefs.getInt(PREF_LIST_INDEX, 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Saves the first fully visible row, together with the playlist's playback state and current
     * index.
     */
    private void saveListPosition() {
        if (trackLayoutManager != null) {
            int pos = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0.
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, pos);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same list as this screen, whether playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate write-settings grant, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Only a phone type of NONE counts as no telephony. A missing TelephonyManager counts as
     * having it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * "mounted" is the state string of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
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
     * Negative positions are ignored. That covers the -1 that stands for no position.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio594629_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio594629");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio594629_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isAllowed(this, "none");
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
     * Back from the write-settings screen. If writing is now allowed, the stored code and row move
     * on to the storage-permission step, otherwise the request is dropped. Example: Alarm on row 4
     * continues as requestStoragePermissionForSetting(3, 4).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPosition != -1) {
                    requestStoragePermissionForSetting(pendingPermissionRequest, pendingPosition);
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
     * Routes the transport and mode buttons. Play, pause and stop act only while a service is
     * bound. Previous and next go to the service when it holds this list, otherwise they only move
     * the local index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from the playlist's current index, or from 0 when there is no
                    // playlist.
                    intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio594629_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio594629");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // The local move changes only which row is marked current. Nothing starts
                    // playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The button toggles between the two shuffle modes and shows the matching message.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The item id is the row index and the group id chooses the action. Any handled group returns
     * true even when its inner checks skip the work. Unknown groups and id -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                case 1:
                    if (showSetRingtone) {
                        // Setting a sound needs WRITE_SETTINGS first and storage permission
                        // second. Without the first, the settings screen flow runs before the
                        // storage request.
                        if (canWriteSettings()) {
                            requestStoragePermissionForSetting(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                        }
                    }
                    break;
                case 2:
                    if (showSetNotification) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSetting(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                        }
                    }
                    break;
                case 3:
                    if (showSetAlarm) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSetting(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                        }
                    }
                    break;
                case 4:
                    if (showShareItem) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String message = buildTrackDescription(audioItem);
                                // Falls back to a name from TrackNames when the description text
                                // comes out empty.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, TrackNames.getName(this, currentIndex));
                                }
                                Intent sharingIntent = new Intent("android.intent.action.SEND");
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra("android.intent.extra.TEXT", message);
                                intent = sharingIntent;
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
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Showing the progress dialog makes onPrepareDialog start the lookup
                            // for this item.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download, then play. The play intent carries track index, playlist
                            // id, manager prefix, title and a pending load intent, and is wrapped
                            // in a pending intent that the download is given. Fresh IdGenerator
                            // values serve as request codes so each pending intent is distinct.
                            int sequence = IdGenerator.next();
                            Playlist p = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev897117.app1034306.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_ID", p.id);
                            }
                            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_MANAGER_PREFIX", Audio594629_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio594629_PlaylistManager.createLoadIntent(this, "Audio594629_playlist.json");
                            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pi = PendingIntent.getService(this, sequence, playIntent, 0);
                            if (pi != null) {
                                Intent serviceIntent;
                                // With the cache service bound the download is requested directly.
                                // Otherwise an intent asks the cache service to download with
                                // autoplay.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pi);
                                } else {
                                    serviceIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT", pi);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getString(R.string.Audio594629_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio594629");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent serviceIntent;
                            // Download without playback, by intent when the cache service is not
                            // bound.
                            if (audioCacheService == null) {
                                serviceIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service, otherwise nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Groups 14 and 15 both play the row.
                    playTrack(itemId);
                    getEventName();
                    getString(R.string.Audio594629_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio594629");
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        // If the chosen row is the track now playing, the service rewinds it to 0
                        // and the saved position is reset. For other rows only the position is
                        // reset, and only when the cache service is bound.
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
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the item's cached copy, by intent when the cache service is not
                    // bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            Intent serviceIntent;
                            if (audioCacheService == null) {
                                serviceIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            } else {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 16:
                case 17:
                    // Pause (16) and stop (17) only act on the row that is current in the list the
                    // service holds, and first clear the service's resume position and auto-resume
                    // flag.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        if (item.getGroupId() == 16) {
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        } else {
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        }
                        startService(intent);
                        break;
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls, wires the buttons and the list, restores state from the bundle and
     * obtains the playlist. While the manager is idle, an expandable playlist is loaded through it
     * and any other playlist is built from the resource arrays at once. While the manager is busy
     * no new request is made, and the refresh indicator shows if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receivers registered in onStart depend on this being set first.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio594629_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id of its own layout root.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the list, which lets the RecyclerView skip relayout of its own
        // size.
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        // A lookup in progress when the state was saved makes the reload below use a zero max age.
        boolean waitingForTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackInfoItem != null) {
                waitingForTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);

            // Restores the title line shown before recreation, such as an error message.
            trackTitleText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (trackTitleText != null) {
                setTrackTitle(trackTitleText);
            }

            startProgressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_REFRESH_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        // The auto-play extra is honoured only on a fresh start, so a rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // A load or expansion already running will broadcast its result, so no second request is
        // made.
        if (!Audio594629_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio594629_track_types, R.array.Audio594629_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 while track info is shown or pending, otherwise 24 × 60 × 60 × 1000
                // = 86,400,000 ms, the same value onRestart passes.
                startLoadPlaylist((showingTrackInfo || waitingForTrackInfo) ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // Not expandable: the playlist is built from the four resource arrays with the
                // same id expandPlaylist uses, and the adapter is set up at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio594629/playlist_18";
                Playlist.PlaylistExpander configured = expander.addTracks(this, R.array.Audio594629_track_files, R.array.Audio594629_track_titles, R.array.Audio594629_track_descriptions, R.array.Audio594629_track_types);
                configured.loadMode = Playlist.LoadMode.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                configured.ownerClassName = getClass().getName();
                playlist = configured.build();
                setupAdapter();
            }
        } else {
            // After recreation the flags restored from the bundle are kept. Only a fresh start
            // computes them again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio594629_track_types, R.array.Audio594629_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio594629_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id and refilled in onPrepareDialog on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        // Cancelling has an effect only while a lookup task exists. The task is
                        // then cancelled, its state cleared and the dialog discarded.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears the flag, so the dialog is not
                                // shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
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
     * The share item is shown as an action, where 2 is MenuItem.SHOW_AS_ACTION_ALWAYS. The refresh
     * item stays only when needRefreshAction is set, and a progress start that was queued before
     * the menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                updateRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Cancels a running lookup and drops the service reference. Unbinding has already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        TrackInfoTask task = trackInfoTask;
        if (task != null) {
            task.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the scroll position and re-expands the playlist.
     * Share prefers the service's now-playing text, then the playlist's current item, then a name
     * fallback. The shuffle items leave handled false, so super.onOptionsItemSelected still runs
     * for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                // Always shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio594629_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio594629");
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.share:
                String text = "";
                // The service's now-playing text is used unless it is empty or the placeholder,
                // and the uri of a remote item is added after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
                    // Without a service track, the playlist's current item is described instead.
                    text = buildTrackDescription(playlist.getCurrentItem());
                }
                // Example: nothing playing and no current index leave the text empty, so the name
                // for currentIndex is shared.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, TrackNames.getName(this, currentIndex));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog, fills the title and shows each artist, album, year, statistics and
     * description section only when its value is non-empty. For the progress dialog, starts the
     * lookup that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View view = trackInfoView.findViewById(R.id.artist_line);
                TextView text2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider and text are shown or hidden together for each field.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (text2 != null) {
                        text2.setText(trackInfoArtist);
                        text2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (text2 != null) {
                        text2.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                view = trackInfoView.findViewById(R.id.album_line);
                text2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (text2 != null) {
                        text2.setText(trackInfoAlbum);
                        text2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (text2 != null) {
                        text2.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                view = trackInfoView.findViewById(R.id.year_line);
                text2 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (text2 != null) {
                        text2.setText(trackInfoYear);
                        text2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (text2 != null) {
                        text2.setVisibility(View.GONE);
                    }
                }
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
                } else {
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
                // The heading variable is reused here for the description divider.
                heading = trackInfoView.findViewById(R.id.description_line);
                text2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (text2 != null) {
                        text2.setText(trackInfoDescription);
                        text2.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until the dialog has been laid out, so the
                            // restored offset is not lost.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (text2 != null) {
                        text2.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // Chooses the lookup by item type and stores it in trackInfoTask so cancel and
            // onDestroy can stop it.
            if (id == DIALOG_GETTING_TRACK_INFO) {
                AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Live streams are queried for metadata only when their uri differs from
                        // lastBadHtml. A matching uri shows the basic info at once.
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            StreamInfoListener listener = new StreamInfoListener(this, audioItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    } else {
                        pendingTrackInfoItem = audioItem;
                        TrackInfoReadyListener listener = new TrackInfoReadyListener(this, audioItem);
                        // Assets are read through a file descriptor from the APK's assets.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String trackAssetPath = audioItem.uri;
                                // The path is prefixed with the playlist folder, or "Audio594629"
                                // when there is no playlist. A null or empty folder leaves the uri
                                // as is, so "a.mp3" becomes "Audio594629/a.mp3".
                                String folder = playlist != null ? playlist.folder : "Audio594629";
                                if (!(folder == null || "".equals(folder))) {
                                    trackAssetPath = folder + "/" + trackAssetPath;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackAssetPath)});
                                return;
                            } catch (IOException e) {
                                // When the asset cannot be opened, the state is cleared and the
                                // basic info is shown through TrackInfoFallback.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new TrackInfoFallback(this, audioItem));
                                    return;
                                }
                                return;
                            }
                        }
                        // Other tracks are read by MetadataLoader from their uri.
                        MetadataLoader embeddedMetadataTask;
                        embeddedMetadataTask = new MetadataLoader(listener);
                        trackInfoTask = embeddedMetadataTask;
                        embeddedMetadataTask.execute(new String[]{audioItem.uri});
                    }
                } else if (uiHandler != null) {
                    // No pending item, as after a lost lookup, closes the progress dialog with an
                    // error toast.
                    uiHandler.post(new TrackInfoDismisser(this));
                }
            }
        }
    }

    /**
     * Checks the radio entries that match the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem modeItem = shuffleSubMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int modeId;
                RepeatMode repeatMode = getRepeatMode();
                // Any repeat mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = repeatSubMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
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
     * Saves the lookup and dialog state so onCreate can rebuild it. The dialog's scroll offset is
     * read from the live view and saved only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only an in-flight lookup is saved. On restore its presence forces a reload with a zero
        // max age.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_REFRESH_READY_KEY, startProgressPending);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        // Stores the title text for onCreate, which sets it again.
        outState.putString(STATUS_TEXT_KEY, trackTitleText);
    }

    /**
     * Binds to the playback service unless bound or already binding, registers the three local
     * receivers unless they already exist, and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read on every start.
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Binding with START and BIND_AUTO_CREATE creates the service if needed.
            // onServiceConnected then finishes the setup.
            Intent intent = new Intent("com.mivorio.dev897117.app1034306.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // onStop sets each receiver back to null, so each start registers exactly one instance.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1034306.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.Audio594629.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594629.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594629.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The controls are refreshed even before the connection arrives, using any service
        // reference still held from before.
        updatePlayerControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, unregisters the receivers and drops cached views, so that onStart
     * starts cleanly.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio594629_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The bind flags are cleared only when a connection was made.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        // Ends the refresh indicator and any blink.
        stopRefreshProgress();
        showCurrentTime();
    }

    /**
     * Answer to the storage prompt. When granted, the stored row gets the sound type of the code.
     * In every case the pending request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            // Codes other than 1 to 3 go to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPosition = -1;
    }

    /**
     * Only expandable playlists are refreshed when the screen comes back. An expanded status
     * triggers another expansion and a saved status a load with 86,400,000 ms, which is 24 hours,
     * as max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio594629_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startLoadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /** Receives shoutcast metadata fetched for a live stream. */
    static final class StreamInfoListener implements StreamInfoTask.ItemListener {
        /**
         * References to the screen and the item, so the callback can hand the result to
         * showTrackInfo for the right item.
         */
        private final Audio594629 activity;
        private final AudioItem currentItem;

        StreamInfoListener(Audio594629 audio594629, AudioItem audioItem) {
            activity = audio594629;
            currentItem = audioItem;
        }

        @Override
        public final void onLoaded(TrackInfo2 info) {
            activity.showTrackInfo(currentItem, info);
        }
    }

    /** Receives the tags read from a track file or asset and shows them in the track info dialog. */
    static final class TrackInfoReadyListener implements TrackInfoListener {
        private final Audio594629 activity;
        private final AudioItem currentItem;

        TrackInfoReadyListener(Audio594629 audio594629, AudioItem audioItem) {
            activity = audio594629;
            currentItem = audioItem;
        }

        /**
         * Clears the lookup state at once, then posts the dialog work to the UI handler. The tag
         * title is used when present, otherwise the item title. The statistics section is emptied
         * because file tags carry none.
         */
        @Override
        public final void onTrackInfo(final TrackInfo info) {
            activity.trackInfoTask = null;
            activity.pendingTrackInfoItem = null;
            if (activity.uiHandler != null) {
                activity.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        // Missing or empty tags fall back to the playlist item's title.
                        activity.trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : currentItem.title;
                        activity.trackInfoAlbum = info != null ? info.album : null;
                        activity.trackInfoArtist = info != null ? info.artist : null;
                        activity.trackInfoYear = info != null ? info.year : null;
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = currentItem.description;
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo = true;
                        activity.showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }

    /** Shows the basic track info when the asset could not be opened. */
    static final class TrackInfoFallback implements Runnable {
        private final Audio594629 activity;
        private final AudioItem currentItem;

        TrackInfoFallback(Audio594629 audio594629, AudioItem audioItem) {
            activity = audio594629;
            currentItem = audioItem;
        }

        /**
         * Shows the item's own title and description with the empty-info marker, so no statistics
         * appear.
         */
        @Override
        public final void run() {
            activity.showTrackInfo(currentItem, TrackInfo2.empty());
        }
    }

    /** Closes the progress dialog when there is no item to look up. */
    static final class TrackInfoDismisser implements Runnable {
        private final Audio594629 activity;

        TrackInfoDismisser(Audio594629 audio594629) {
            activity = audio594629;
        }

        /**
         * Closes the progress dialog and reports that the item could not be read.
         */
        @Override
        public final void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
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

    /**
     * Turns manager broadcasts into screen state. A loaded or expanded playlist gets the stored
     * modes, is synchronised with the service and shown. When the manager finds nothing to load,
     * the playlist is expanded. Expansion errors stop the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Stays true only while the service exists and holds no playlist or the same list as
            // before. It is computed before the playlist field is replaced.
            boolean isSamePlaylist = true;
            if ("com.mivorio.dev897117.app1034306.Audio594629.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isSamePlaylist = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The new playlist is read from the manager's static slot, not from the intent.
                Playlist loaded = Audio594629_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again right away. The expanded path below skips
                    // this because expandPlaylist already asked the manager to save after
                    // expanding.
                    savePlaylist();
                    // True here implies a bound service, because a null service sets the flag to
                    // false.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlayerControls();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev897117.app1034306.Audio594629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable could be loaded, so the playlist is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev897117.app1034306.Audio594629.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isSamePlaylist = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio594629_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Expansion is finished, so the refresh indicator stops whether or not a playlist
                // arrived.
                stopRefreshProgress();
            } else if (!"com.mivorio.dev897117.app1034306.Audio594629.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev897117.app1034306.Audio594629.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as a PlaylistStatus name. Only ERROR_EXPANDING has an effect,
                // and saved broadcasts are ignored.
                String statusReceived = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS");
                if (statusReceived != null) {
                    switch (PlaylistStatus.valueOf(statusReceived)) {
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
     * Mirrors playback broadcasts onto the controls. Every broadcast is ignored unless the service
     * holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                String stateText;
                // The state extra is a PlaybackState name that valueOf turns back into a constant.
                // The rows are redrawn after every state change.
                if ("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED".equals(action)) {
                    stateText = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                    switch (PlaybackState.valueOf(stateText)) {
                        case Playing:
                            updatePlayerControls();
                            updatePlayPauseButtons(true);
                            showCurrentTime();
                            break;
                        // Paused shows the play button and blinks the elapsed time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        // Preparing already shows the pause button and resets the position while
                        // the new title is shown.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            showCurrentTime();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets bar, time and buttons. A real title is blanked, while the
                        // placeholder stays.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            showCurrentTime();
                            if (!(trackTitleText == null || trackTitleText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The broadcast's position drives the bar and the text. A missing extra
                        // counts as 0.
                        int position = intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track placeholder. Non-empty text is blanked while
                    // the service is stopped and the current title is real. Example: stopped with
                    // title "Song" gives "".
                    stateText = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.NOW_PLAYING_TEXT");
                    if (stateText == null || stateText.length() == 0) {
                        stateText = getString(R.string.no_track);
                    } else if (!(audioService == null || audioService.getState() != PlaybackState.Stopped || trackTitleText == null)) {
                        if (!trackTitleText.equals(getString(R.string.no_track))) {
                            stateText = "";
                        }
                    }
                    setTrackTitle(stateText);
                } else if (!"com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev897117.app1034306.broadcast.ERROR".equals(action)) {
                    // The service's error message takes the title line. A null message leaves the
                    // title unchanged.
                    stateText = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE");
                    if (stateText != null) {
                        setTrackTitle(stateText);
                    }
                }
            }
        }
    }

    /** Brings the cache states of the playlist's items in line with the files on disk and the player's state. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute. The background work reads the activity's playlist and
         * services through it.
         */
        Audio594629 activity;

        /**
         * Runs over every playlist row and corrects its cache record. Rows whose files are missing
         * lose their flag, downloaded rows with files present get it, and those without files go
         * back to NONE. With a playback service, queued rows also start downloading and play
         * states are corrected. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] object) {
            boolean refreshNeeded = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Caching and the download queue are read once per pass.
                boolean autoCacheEnabled = CachePreferences.isCacheEnabled();
                boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();
                int i;
                AudioItem currentItem;
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Each loop checks isCancelled per row, so a cancel stops the pass between
                    // rows.
                    int size = activity.playlist.size();
                    boolean modified = false;
                    for (i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            // Comparing with the empty item when the service plays another playlist
                            // ensures no row counts as the current track.
                            boolean currentTrack = item.isSameItem(currentItem);
                            if (activity.audioCacheService.isInCache(fileName)) {
                                CacheItem data = activity.audioCacheService.getItem(fileName);
                                if (data.pinned) {
                                    boolean itemPresent = false;
                                    // A file counts as present only when caching is enabled, the
                                    // record names a file and that file exists. With caching off
                                    // every flagged record loses its flag.
                                    if (autoCacheEnabled && activity.audioCacheService != null && data.fileName != null && data.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(data.fileName)).exists()) {
                                        itemPresent = true;
                                    }
                                    if (!itemPresent) {
                                        activity.audioCacheService.setItemFlag(fileName, false);
                                        modified = true;
                                    }
                                } else {
                                    // Only DOWNLOADED records without the flag are checked. The
                                    // file decides between setting the flag and resetting the
                                    // state to NONE.
                                    if (data.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean itemPresent = false;
                                        if (autoCacheEnabled && activity.audioCacheService != null && data.fileName != null && data.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(data.fileName)).exists()) {
                                            itemPresent = true;
                                        }
                                        if (itemPresent) {
                                            activity.audioCacheService.setItemFlag(fileName, true);
                                        } else {
                                            activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                                // The queue and play-state checks below use the state held in the
                                // record read earlier in this row.
                                CacheItem.CacheState state = data.state;
                                // With auto-download on, a queued downloadable non-stream row
                                // starts its download.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !currentTrack)) {
                                    // A row left marked as playing or streaming that is not the
                                    // service's current track is set to STOPPED.
                                    activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // PAUSED while paused. Other states leave it as set above.
                            if (samePlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemState(fileName, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                    refreshNeeded = modified;
                } else {
                    // Without a playback service only the file-presence checks run. Queue and play
                    // states stay as they are.
                    int size = activity.playlist.size();
                    boolean modified = false;
                    for (i = 0; i < size && !isCancelled(); i++) {
                        currentItem = activity.playlist.getItem(i);
                        if (currentItem != null) {
                            String fileName = currentItem.uri;
                            if (activity.audioCacheService.isInCache(fileName)) {
                                CacheItem data = activity.audioCacheService.getItem(fileName);
                                if (data.pinned) {
                                    boolean itemPresent = false;
                                    if (autoCacheEnabled && activity.audioCacheService != null && data.fileName != null && data.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(data.fileName)).exists()) {
                                        itemPresent = true;
                                    }
                                    if (!itemPresent) {
                                        activity.audioCacheService.setItemFlag(fileName, false);
                                        modified = true;
                                    }
                                } else {
                                    if (data.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean itemPresent = false;
                                        if (autoCacheEnabled && activity.audioCacheService != null && data.fileName != null && data.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(data.fileName)).exists()) {
                                            itemPresent = true;
                                        }
                                        if (itemPresent) {
                                            activity.audioCacheService.setItemFlag(fileName, true);
                                        } else {
                                            activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                    refreshNeeded = modified;
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return Boolean.valueOf(refreshNeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object object) {
            boolean refreshNeeded = ((Boolean) object).booleanValue();
            if (!isCancelled() && refreshNeeded && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
