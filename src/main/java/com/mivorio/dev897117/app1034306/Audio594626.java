/*
 * Lists one audio playlist under a music control bar and drives the shared AudioService through
 * start intents while bound to it. An expandable playlist is loaded or expanded by
 * Audio594626_PlaylistManager, which hands the result back through its static current-playlist
 * slot plus a local broadcast; otherwise it is built from resource arrays. Service broadcasts and
 * the connection update the seek bar, times, title and buttons only while the service holds this
 * same playlist. Context menu groups send a row to ringtone setting after permission steps,
 * sharing, cache downloads, playback or a track info dialog; repeat and shuffle modes persist in
 * shared preferences.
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

import java.io.IOException;

/**
 * Lists one playlist and drives the shared AudioService for it. The service is bound and the
 * receivers are registered between onStart and onStop.
 */
public class Audio594626 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    // Section: Constants

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the two managed dialogs: 3 is the indeterminate progress shown while track info is
     * fetched, and 2 shows the result. Both go through showDialog, onCreateDialog and
     * onPrepareDialog. Id 3 is removed with removeDialog, so each fetch builds a fresh progress
     * dialog.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Keys in the activity's own preferences, written by updateListIndex.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";

    /**
     * Keys of the saved instance bundle, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_LAST_BAD_TRACK_INFO_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Stores progressWhenReady, so a spinner request made before the options menu existed survives
     * recreation and is replayed by onCreateOptionsMenu.
     */
    private static final String KEY_PENDING_ACTION_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Keys in the shared mode preferences. The stored strings are what readSaved reads, so
     * changing them loses the saved modes.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    // Section: Variables

    private LocalBroadcastManager broadcastManager;

    // Section: Theme
    private int controlsColor;

    // Section: Variables for the Playlist

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist on screen. It is replaced by the manager's loaded or expanded copy. It is also
     * replaced by the service's own object when onServiceConnected finds the same playlist there,
     * and after that, index and state changes made on either side are seen by both.
     */
    private Playlist playlist;

    // Section: Variables for the Receivers

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager, between onStart and onStop. The null test in onStart keeps a receiver from
     * being registered twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Holds the refresh item only when onCreateOptionsMenu kept it. While it is null, the progress
     * methods can only record the request in progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the playlist can be expanded from its resource arrays. It decides in
     * onCreateOptionsMenu whether the refresh item stays in the menu, and it is saved across
     * recreation.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    /**
     * Chooses whether the manager service owns loading and saving. onRestart reloads or
     * re-expands, and onStop saves, only when it is true. A static playlist built in onCreate
     * never goes through the manager.
     */
    private boolean playlistExpandable;
    /**
     * Set true when a non-configuration instance is retained, and set false again in onPause.
     */
    private boolean retainingInstance;

    // Section: Variables for handling the pending action

    private boolean pendingAutoPlay;
    /**
     * -1 means no request is pending. The request methods always set both fields together.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    // Section: Variables for the Toolbar and it's widgets

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The text last passed to setTrackTitle, placeholder included. Several paths compare it with
     * the no_track string to decide whether an incoming title may replace what is shown. It is
     * saved and shown again on recreation.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;

    private SeekBar seekBar;
    /**
     * Created lazily by showToast and then reused, so only one toast object exists per activity.
     */
    private Toast toast = null;
    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy. onServiceDisconnected
     * leaves it set, so the code checks audioService for null rather than serviceBound.
     */
    private AudioService audioService;
    /**
     * Both colors are replaced by applyThemeColor during onCreate and applyColors. The indicator
     * methods tint an on mode with activeColor and an off mode with inactiveColor.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * These flags gate both the context menu entries and the matching branches of
     * onContextItemSelected, so an entry that is not offered is also not acted on.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareContextAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * When null, cache work is requested by an intent that also starts AudioCacheService. When
     * set, its methods are called directly.
     */
    private AudioCacheService audioCacheService;

    // Section: Variables for user interface helpers

    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be on screen. onItemLoaded sets it, and OK or
     * cancel clears it. onPrepareDialog fills the view only while it holds, and it is saved so a
     * recreated activity refills the restored dialog.
     */
    boolean trackInfoShown;
    /**
     * Vertical scroll of the dialog's scroll view. It is read from the live view in
     * onSaveInstanceState and restored in onCreate. It is reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * Stream address for which no new track info request is made.
     */
    volatile String redirectUrl;

    /**
     * Listens for the set-ringtone service's success and error actions while the activity is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() { }

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playback service's local broadcasts to the control bar and the list: state
     * changes, position ticks, now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() { }

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service is playing this activity's playlist.
            // Playback started from another audio screen must not move these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // After the state switch below, all rows are redrawn so they reflect the new playback
            // state.
            if ("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.STATE");
                intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant. Enum.valueOf throws on an
                // unknown name or on null.
                PlaybackState state = PlaybackState.valueOf(stateText);

                switch (state) {
                    // Preparing already counts as playing for the buttons, so pause shows at once.
                    // The seek bar and time are reset to 0, and the blink stops.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    } break;
                    // seekBar is cleared in onStop, so it is looked up again here before being
                    // reset.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Stopping clears the title, unless it already shows the no-track text.
                        // That keeps the placeholder visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    } break;
                    // refreshControls reads the position and duration from the service. While
                    // playing, it also starts the one-second progress updater.
                    case Playing: {
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                    } break;
                    // The pause branch starts the blinker, which flashes the current time until
                    // stopBlink runs for another state.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                    } break;
                    default: break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra reads as 0, so the bar goes to its start and the label
                // shows 0:00.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            } else if ("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.NOW_PLAYING_TEXT");
                // A null or empty text falls back to the placeholder, so this broadcast alone
                // never leaves the title blank.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // While stopped, an incoming title is blanked rather than shown, unless the
                    // placeholder is already up.
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev897117.app1034306.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title as it is.
                String text = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Handles the manager's answers to loadPlaylist and expandPlaylist. The playlist itself does
     * not travel in the intent. It is read from the manager's static current-playlist slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() { }

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev897117.app1034306.Audio594626.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when a service is bound that either holds no playlist or holds this same
                // one. It must be worked out before playlist is replaced below, so the test runs
                // against the old playlist. A service that is playing another screen's list is
                // left alone.
                boolean updateServicePlayer = audioService != null;

                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p != null) {
                        updateServicePlayer = p.isSamePlaylist(playlist);
                    }
                }

                // The modes are read before the swap and put onto the loaded playlist, so the
                // user's choices win over whatever was stored with the playlist file.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist update = Audio594626_PlaylistManager.getCurrentPlaylist();

                // A null slot leaves the current playlist and views unchanged.
                if (update != null) {
                    playlist = update;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync runs before the rows are drawn, so the selection may already have
                    // moved to the track the service is on.
                    syncActivityAndServicePlaylists();
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only a load is saved back here. An expand asks the manager to save by itself
                    // through SAVE_AFTER_EXPANDING.
                    savePlaylistState();
                    // A true flag means audioService was non-null when the flag was worked out,
                    // because the flag starts false without a service. The service then takes the
                    // new object and starts from position 0.
                    if (updateServicePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // Controls are refreshed after the service swap, so the seek bar and title
                    // come from the new service playlist.
                    refreshControls();
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev897117.app1034306.Audio594626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev897117.app1034306.Audio594626.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded branch repeats the load steps except savePlaylistState.
                boolean updateServicePlayer = audioService != null;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p != null) {
                        updateServicePlayer = p.isSamePlaylist(playlist);
                    }
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist update = Audio594626_PlaylistManager.getCurrentPlaylist();

                if (update != null) {
                    playlist = update;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncActivityAndServicePlaylists();
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateServicePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The refresh spinner is hidden even when no playlist came back. Otherwise it
                // would spin forever.
                hideRefreshProgress();
            } else if ("com.mivorio.dev897117.app1034306.Audio594626.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev897117.app1034306.Audio594626.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra is ignored.
                String status = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only an expand error stops the spinner.
                    PlaylistStatus statusType = PlaylistStatus.valueOf(status);
                    switch (statusType) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                        } break;
                        default: break;
                    }
                }
            }
        }
    }

    /**
     * The service connection
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs on the main thread once a bindService call from onStart or playTrack connects.
        // Controls are refreshed first, then the playlists are reconciled, then any pending
        // autoplay starts, so playTrack works on the reconciled playlist.
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The reference can come back null. Every use of audioService below checks for it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // Set only here. onStop and onServiceDisconnected clear it.
            serviceBound = true;

            // Update UI
            refreshControls();

            if (audioService != null) {
                if (isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Without a local playlist, the service is left as it is, and any autoplay request
            // waits for refreshPlaylistView.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist sp = audioService.getPlaylist();
                    // Three cases. If the service has no tracks, it gets ours without auto-start.
                    // If it has the same playlist, the activity adopts the service's object, so
                    // both see one index and one state. If it has a different playlist, the
                    // service is left alone.
                    if (sp == null || sp.size() == 0) {
                        // The service doesn't have the playlist so we set it
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                    } else if (playlist.isSamePlaylist(sp)) {
                        // Same playlist: use the service's copy
                        playlist = sp;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sp);
                        }
                    }

                    // A track asked for in the launch intent takes priority over a pending plain
                    // autoplay. Both flags are cleared so each fires at most once.
                    if (autoPlayTrack >= 0)  {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay)  {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            // The indicators are redrawn here because getShuffleMode and getRepeatMode can now
            // fall back to the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its reference until onDestroy, and
        // bindRequested stays true.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * True from onServiceConnected until onStop unbinds or the connection drops.
     */
    private boolean serviceBound;
    /**
     * True from the bind call until onStop unbinds. It keeps onStart from binding again while a
     * bind is pending.
     */
    private boolean bindRequested;
    /**
     * Index handed to TrackNames.getName for the fallback share text.
     */
    int trackIndex = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, or -1 when there is none. Whichever of
     * onServiceConnected and refreshPlaylistView first finds both a playlist and a service uses
     * it, and then sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Phase of the blink. True means the next tick shows the time.
     */
    private boolean blinkVisible;
    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick shows or hides the time view according to the current phase and then flips the
        // phase, so ticks alternate between visible and invisible. With no time view, the phase
        // does not change.
        @Override
        public void run() {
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
     * Created on the thread that builds the activity, so runnables posted to it run on the main
     * thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Static, so one policy is shared by every instance.
     */
    private static MivorioActivity.AdPolicy adGate = new MivorioActivity.AdPolicy();

    /**
     * Values shown in the track info dialog. They are filled by onItemLoaded or by the tag
     * callbacks and read by onPrepareDialog. They are saved and restored across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * The item whose info is being fetched. It is non-null from the menu choice until the fetch
     * ends or is cancelled. onSaveInstanceState stores it, so onCreate knows a fetch was
     * interrupted.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running fetch task, kept so that the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    TrackInfoTask metadataTask;

    /**
     * A main color of -1 leaves the control bar background unchanged. The accent goes straight to
     * applyThemeColor, where -1 means the theme's own color.
     */
    @Override
    protected final void applyColors(int main, int accent) {
        if (main != -1) {
            controlsColor = main;
            LinearLayout controlHolder = (LinearLayout) findViewById(R.id.music_controls);
            if (controlHolder != null) {
                controlHolder.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColor(accent);
    }

    // Section: MivorioActivity implementation

    @Override
    public final String[] getActivityClasses() {
        // Class names of the screens, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * A tap plays the row through playTrack, which also hands this playlist to the service.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        buildEventName();
        getString(R.string.Audio594626_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio594626");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group ids given here are what onContextItemSelected switches on: 1 ringtone, 2
        // notification, 3 alarm, 4 share, 6 track info. The item id is always the playlist
        // position.
        if (playlist != null && playlist.isValidIndex(position)) {
            int id;

            // A missing item still gets the action entries. Only the header changes, and the track
            // info entry is left out.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                // The ringtone entry is offered only on devices with a phone radio.
                if (hasTelephony()) {
                    id = 1;
                    menu.add(id, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationAllowed) {
                id = 2;
                menu.add(id, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                id = 3;
                menu.add(id, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareContextAllowed) {
                id = 4;
                menu.add(id, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final void setContentLayout() {
        // onCreate uses the recycler view from this layout without a null check, and it also looks
        // up the music_controls stub and the contentAdLayout container.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle() {

        return getString(R.string.Audio594626_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        // After the base refresh, a new banner is loaded into the same container that onCreate
        // used.
        AdManager.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Section: Override Activity methods
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the one requestSettingsPermission uses to open the system write-settings
        // screen. If the grant came through, the stored request goes on. If not, it is dropped.
        switch (requestCode) {
            // Returning from the write settings screen
            case 50:
                if (canWriteSettings()) {
                    // Both halves of the pending request must be set, so a cleared request is
                    // never replayed.
                    if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                        requestRingtonePermission(pendingRequestType, pendingRequestTrack);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
        }

        // The base class is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored.
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // Play always hands this playlist to the service, replacing whatever it held.
                    // It starts at the playlist's current index, or at 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    // The action string and the class both come from the bound service, so the
                    // start intent reaches the service this activity talks to.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getString(R.string.Audio594626_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio594626");
                }
            } break;
            // Pause and stop go to the service whatever playlist it holds, and they have no local
            // fallback.
            case R.id.pause: {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } break;
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } break;
            case R.id.prev: {
                // Previous and next drive the service only when it plays this playlist. Otherwise
                // they just move the local selection and refresh the rows, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    // isPlayingThisPlaylist returns true only when audioService is non-null, so
                    // the service is used directly here.
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Moving the local selection does not start playback. The rows are redrawn so
                    // the new current row shows.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } break;
            case R.id.next: {
                // Same rule as previous: the service steps only when it plays this playlist.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } break;
            case R.id.indicator_shuffle: {
                ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so a press from it turns shuffle
                // off.
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } break;
            case R.id.indicator_repeat: {
                RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Shuffle
                // above only toggles between two states.
                switch (mode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    } break;
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    } break;
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    } break;
                    default: break;
                }
            } break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        final int id = item.getItemId();
        // An item id of -1 carries no playlist position, so the item is left to the base class.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        // Records whether group 18 reset anything, so the rows are redrawn only then.
        boolean changed = false;

        // The group id picks the action, and the item id is the playlist position. Groups 11 to 19
        // are download-then-play, download, cancel download, play (14 and 15), pause, stop, reset
        // progress and delete cached file.
        switch (item.getGroupId()) {
            case 1: {
                if (ringtoneAllowed) {
                    // On API 23 and up, setting a system sound also needs the write-settings
                    // grant. Without it the user is sent to the settings screen first, and
                    // onActivityResult resumes the request.
                    if (canWriteSettings()) {
                        // The request type equals the group id: 1 ringtone, 2 notification, 3
                        // alarm. It later selects the RingtoneManager type and becomes the
                        // permission request code.
                        requestRingtonePermission(1, id);
                    } else {
                        requestSettingsPermission(1, id);
                    }
                }
            } break;
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, id);
                    } else {
                        requestSettingsPermission(2, id);
                    }
                }
            } break;
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, id);
                    } else {
                        requestSettingsPermission(3, id);
                    }
                }
            } break;
            case 4: {
                if (shareContextAllowed) {
                    // Stays null when the playlist or the item is missing, so only the error toast
                    // results.
                    intent = null;

                    if (playlist != null) {
                        AudioItem ap = playlist.getItem(id);
                        if (ap != null) {
                            String subject = buildNowPlayingText(ap);
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to, TrackNames.getName(this, trackIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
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
            } break;
            case 19: {
                if (playlist != null) {
                    AudioItem ap = playlist.getItem(id);
                    if (ap != null) {
                        // While the cache service is unbound, the request goes by intent, which
                        // also starts the service. When bound, it is called directly.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", ap.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(ap.uri);
                        }
                    }
                }
            } break;
            case 18: {
                if (audioService != null && playlist != null) {
                    // Only when the service plays this playlist and the item may be changed is
                    // playback rewound to 0. In the other case, only the stored progress in the
                    // cache is reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        // The service's resume point and auto-resume are cleared along with the
                        // seek. When the cache service is bound, the cached progress is zeroed
                        // too, so both sources report 0 for this track.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        changed = true;
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;
            // Both groups play the row exactly as a tap does, analytics event included.
            case 14:
            case 15: {
                playTrack(id);
                buildEventName();
                getString(R.string.Audio594626_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio594626");
            } break;
            // Pause and stop act only on the row that is the service's current track in this
            // playlist. For any other row, nothing happens.
            case 16: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            } break;
            case 17: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            } break;
            // Downloads without playing afterwards, either by a direct call or by the DOWNLOAD
            // intent with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem ap = playlist.getItem(id);
                    if (ap != null) {
                        // Live streams and items that cannot be downloaded are ignored.
                        if (ap.isDownloadable() && !ap.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", ap.uri);
                                intent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(ap.uri);
                            }
                        }
                    }
                }
            } break;
            // Cancelling needs the bound cache service. There is no intent path for it.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem ap = playlist.getItem(id);
                    if (ap != null) {
                        audioCacheService.cancelDownload(ap.uri);
                    }
                }
            } break;
            case 11: {
                if (playlist != null) {
                    AudioItem ap = playlist.getItem(id);
                    if (ap != null) {
                        if (ap.isDownloadable() && !ap.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code. PendingIntents with
                            // equal intents and the same code are shared, and with flags 0 an
                            // existing one keeps its old extras.
                            final int requestCode = IdGenerator.next();
                            final Playlist p = playlist;
                            final String title = ap.title;
                            // The PLAY intent carries the track index, the playlist id and the
                            // manager prefix, so the service can locate the track when the
                            // download finishes without this activity.
                            Intent start = new Intent("com.mivorio.dev897117.app1034306.audio.action.PLAY", null, this, AudioService.class);
                            start.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", id);
                            start.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                start.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_ID", p.id);
                            }
                            start.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_MANAGER_PREFIX", Audio594626_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                start.putExtra("com.mivorio.dev897117.app1034306.extra.TITLE", title);
                            }
                            Intent load = Audio594626_PlaylistManager.createLoadIntent(this, "Audio594626_playlist.json");
                            // This lets the service load the playlist file itself if it does not
                            // hold the playlist when the download finishes.
                            start.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), load, 0));

                            // Download first, then play through this pending intent
                            PendingIntent pending = PendingIntent.getService(this, requestCode, start, 0);
                            // A null PendingIntent ends with an error toast and no download
                            // request.
                            if (pending != null) {
                                // A bound cache service gets the pending intent in the call.
                                // Otherwise the pending intent travels in the DOWNLOAD intent with
                                // AUTOPLAY true.
                                if (audioCacheService != null) {
                                    audioCacheService.download(ap.uri, false, true, pending);
                                } else {
                                    intent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", ap.uri);
                                    intent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT", pending);
                                    startService(intent);
                                }
                                buildEventName();
                                getString(R.string.Audio594626_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio594626");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            } break;
            case 6: {
                if (playlist != null) {
                    AudioItem ap = playlist.getItem(id);
                    if (ap != null) {
                        // It must be set before showDialog, because onPrepareDialog reads it to
                        // choose what to fetch.
                        gettingTrackInfo = ap;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            } break;
            // Unknown groups go to the base class, and its result is returned.
            default: return super.onContextItemSelected(item);
        }

        // Every group handled above reports true, even when a guard skipped the work.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this app's process. The receivers registered in onStart use
        // this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean showTrackInfo = false;

        setActivityTitle(R.string.Audio594626_activity_title);

        // The control bar starts as a stub and is inflated here, so every control lookup below
        // must come after this step.
        ViewStub toolbar = (ViewStub) this.findViewById(R.id.music_controls);
        if (toolbar != null) {
            toolbar.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            toolbar.setInflatedId(View.NO_ID);
            View inflated = toolbar.inflate();
            if (inflated == null) {
                toolbar.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once and wired to this activity's onClick, which switches on
        // the view id.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // Set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its items, so adapter changes need no
        // relayout of the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A non-null gettingTrackInfo means a fetch was under way when the activity went away. It
        // shortens the playlist load age below.
        if (savedInstanceState != null) {
            trackInfoShown = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            // redirectUrl is restored too, so a stream address marked before recreation still
            // skips a new fetch.
            redirectUrl = savedInstanceState.getString(KEY_LAST_BAD_TRACK_INFO_HTML);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (gettingTrackInfo != null) {
                showTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The saved title is shown at once, before any service state arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(KEY_PENDING_ACTION_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent start = getIntent();
        // Only a fresh launch reads the autoplay request, so recreating the activity does not
        // start the track again.
        if (start != null && savedInstanceState == null) {
            // -1 means no track was asked for.
            autoPlayTrack = start.getIntExtra("AutoPlayTrack", -1);
            start.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // While the manager is already loading, no second load is started. The flags are computed
        // fresh only on a first create, and on recreation they come from the bundle.
        if (Audio594626_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Both flags get the same value from one isExpandable call.
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio594626_track_types, R.array.Audio594626_track_files);
            }
            // An expand in progress shows the spinner. PLAYLIST_EXPANDED or an expand error hides
            // it.
            if (Audio594626_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio594626_track_types, R.array.Audio594626_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. It is passed as 0 instead while a
                // track info dialog is shown or being fetched.
                long maxAge = 86400000; // 24 hours
                if (trackInfoShown || showTrackInfo) {
                    maxAge = 0;
                }
                // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // leads to expandPlaylist.
                loadPlaylist(maxAge);
            } else {
                // The playlist is not expandable, so it is built from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This name is the same one expandPlaylist uses for the playlist.
                expander.id = "Audio594626/playlist_15";
                Playlist.PlaylistExpander builder = expander.addTracks(this,
                        R.array.Audio594626_track_files,
                        R.array.Audio594626_track_titles,
                        R.array.Audio594626_track_descriptions,
                        R.array.Audio594626_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // The modes come from the saved preferences, so a rebuilt list starts in the
                // user's modes.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                // The playlist is built here without the manager, so no broadcast follows and the
                // view is refreshed directly.
                playlist = builder.build();
                refreshPlaylistView();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is loaded into contentAdLayout, the same container that refreshAds uses.
        AdManager.loadBanner(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display rotation
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // displayRotation stays -1 when no display is returned.
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor for the toolbar theme's text color.
        applyThemeColor(-1);
    }

    /**
     * The framework calls this once per id and caches the dialog until removeDialog. Id 3 is
     * removed after every fetch, so each fetch gets a new progress dialog with a new cancel
     * listener.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept so that onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // The dialog is built before its content is known. onPrepareDialog fills
                // trackInfoView each time the dialog is shown.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The flag is cleared on both the button and on cancel, so a
                                // restored instance does not refill a closed dialog.
                                trackInfoShown = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShown = false;
                            }
                        })
                        .create();
            } break;
            case DIALOG_GET_TRACK_INFO: {
                // Indeterminate, because the fetch reports no progress. Cancelling it, for example
                // with the back key, reaches the listener below.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running fetch is cancelled. Clearing gettingTrackInfo keeps a
                        // later save from marking the fetch as still under way.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
            } break;
            default:
                // Other ids go to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is pinned to the action bar with its icon. Otherwise it is
        // removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
            // showRefreshProgress may have run before the menu existed. The stored request is
            // carried out now that the item can be found.
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // The running fetch is cancelled and the fetch marker cleared before the activity goes
        // away. The service reference is dropped here because onServiceDisconnected keeps it.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            } break;
            case R.id.refresh: {
                // The scroll position is saved first, so the refreshed list can return to it.
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getString(R.string.Audio594626_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio594626");
                handled = true;
            } break;
            case R.id.share: {
                String subject = "";

                // The share text is chosen in this order: the service's title plus the file path
                // when it has a track, then the local current item, then the activity title.
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, text);
                    }
                    // For a remote current item, the file path is appended after a space.
                    AudioItem ap = audioService.getCurrentItem();
                    if (ap != null && ap.isRemote()) {
                        if (subject.length() > 0) {
                            subject = subject + " ";
                        }
                        subject = subject + ap.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    subject = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, TrackNames.getName(this, trackIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                handled = true;
            } break;
            // handled stays false for the shuffle items, so the base class also sees them.
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            } break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
            } break;
            // A repeat change needs a playlist. Without one, handled stays false and the base
            // class gets the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            } break;
            // The stop item counts as handled even when no service is bound.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
            } break;
        }

        // Only items not handled here reach the base class.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The first fully visible row is saved on every pause, so restoreListPosition can return
        // to it after a reload or a restart.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * This prepares the dialog for displaying on the screen,
     * it will be called every time we try to show the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The base class runs first for every id.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The dialog is filled only while it is meant to show and its view exists.
                if (!trackInfoShown || trackInfoView == null) {
                    return;
                }
                TextView label;
                TextView value;

                // The title is always shown, and with no title the no-title string takes its
                // place.
                label = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (label != null) {
                    // A missing title shows the no-title text. Each other section, with its
                    // heading and line, is hidden when its value is empty.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        label.setText(getString(R.string.track_has_no_title));
                    } else {
                        label.setText(trackTitle);
                    }
                }

                // Each optional section is a heading, a line and a value view, and any of them may
                // be absent from the layout. All three are shown together when the value has text
                // and hidden together otherwise. Artist, album, year, stream status and
                // description all follow this pattern.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                value = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackArtist);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                value = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackAlbum);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                value = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackYear);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }

                // The stream status block built in onItemLoaded goes here. For file tracks it is
                // empty and the section is hidden.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackShoutcast);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }

                // Only the description section restores the scroll, so trackInfoScrollY takes
                // effect only when a description is shown.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                value = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackDescription);
                        value.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout. Before layout the view
                            // has no content height to scroll.
                            scrollView.post(new Runnable() {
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
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }
            } break;
            case DIALOG_GET_TRACK_INFO: {
                AudioItem ap = gettingTrackInfo;
                if (ap != null) {
                    // A live stream's info is fetched only when its address differs from
                    // redirectUrl and is not null. Otherwise the dialog opens with empty results.
                    if (ap.type.isLiveStream()) {
                        // isNewBadHtml returns true for a non-null address that differs from
                        // redirectUrl. With redirectUrl null, any stream address passes and a
                        // StreamInfoTask starts.
                        boolean newHtml = isNewBadHtml(ap.uri);
                        if (newHtml) {
                            gettingTrackInfo = ap;
                            Audio594626ItemLoadCallback callback = new Audio594626ItemLoadCallback(this, ap);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{ap.uri});
                        } else {
                            // TrackInfo2.empty() takes the title-only branch in onItemLoaded,
                            // which compares results by identity with that same call.
                            onItemLoaded(ap, TrackInfo2.empty());
                        }
                    } else {
                        gettingTrackInfo = ap;
                        Audio594626TrackInfoDialogCallback callback = new Audio594626TrackInfoDialogCallback(this, ap);
                        // Bundled assets are opened by descriptor. The path is joined with the
                        // playlist's audio folder when one is set, so folder "audio" and file
                        // "a.mp3" give "audio/a.mp3".
                        if (ap.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            metadataTask = task;
                            try {
                                String fileName = ap.uri;
                                // Without a playlist, the folder "Audio594626" is used.
                                String folder = playlist != null ? playlist.folder : "Audio594626";
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Audio594626ShowDialogRunnable(this, ap));
                                }
                            }
                        } else {
                            // Other items go to MetadataLoader by their uri string.
                            MetadataLoader task = new MetadataLoader(callback);
                            metadataTask = task;
                            task.execute(new String[]{ap.uri});
                        }
                    }
                } else {
                    // No item is pending, for example after cancel, so the no-pending handler is
                    // posted instead of starting a fetch.
                    if (handler != null) {
                        handler.post(new ErrorToastRunnable(this));
                    }
                }
            } break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The item for the current mode is checked each time the menu opens, so the submenus stay
        // in step with indicator presses.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu subMenu = shuffle.getSubMenu();
            if (subMenu != null) {
                int id = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem toCheck = subMenu.findItem(id);
                if (toCheck != null) {
                    toCheck.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu subMenu = repeat.getSubMenu();
            if (subMenu != null) {
                int id;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                    } break;
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                    } break;
                    // Any mode not matched above is shown as off.
                    case OFF:default: {
                        id = R.id.repeat_mode_off;
                    } break;
                }
                MenuItem toCheck = subMenu.findItem(id);
                if (toCheck != null) {
                    toCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Request codes 1, 2 and 3 equal the requestType passed to requestPermissions and
                // map to the three RingtoneManager types.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The track comes from pendingRequestTrack, which was stored when the request
                    // started.
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
            } break;
            // Other codes go to the base class, and the pending request is still cleared
            // afterwards.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }

        // The pending request is cleared after every result, whether it was granted or not.
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists use the manager. An expanded playlist is expanded again, and a
        // saved one is reloaded if it is under a day old.
        if (playlistExpandable) { // Static playlists don't use playlist manager
            // The ad refresh also happens only for expandable playlists, inside the same test.
            AdManager.refresh();
            PlaylistStatus status = Audio594626_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Any other status leaves the playlist as it is.
                loadPlaylist(86400000L); // 24 hours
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
        // Set here. onPause sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is stored only while a fetch is under way, and on restore its presence marks
        // that state.
        if (gettingTrackInfo != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfo);
        }
        // redirectUrl is written even when it is null, and it then restores as null.
        outState.putString(KEY_LAST_BAD_TRACK_INFO_HTML, redirectUrl);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, trackInfoShown);
        if (trackInfoShown && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // The scroll offset is read from the live view only while the dialog shows.
                // Otherwise nothing is written for it.
                trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // The track info fields are saved whether or not the dialog is showing.
        outState.putString(KEY_TRACK_INFO_TITLE, trackTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(KEY_PENDING_ACTION_PROGRESS, progressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read fresh from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first is still pending. onStop resets both
        // flags after unbinding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action with player type 0 serves as the bind intent. BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev897117.app1034306.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start. onStop unregisters it and sets it back to
        // null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1034306.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.Audio594626.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594626.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594626.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update UI
        refreshControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop, unless the manager is already saving it.
        if (playlistExpandable && !Audio594626_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        // Only a completed bind is undone. Both flags are reset, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        // The spinner is hidden and the blink stopped. A spinner request still waiting for the
        // menu is dropped too.
        hideRefreshProgress();
        stopBlink();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * PHONE_TYPE_NONE marks a device without a voice radio. The ringtone menu entry is hidden
     * there, and setAsSound refuses the ringtone type.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony.
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no separate grant, so writing settings is treated as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * With redirectUrl null, every non-null address returns true. An address equal to redirectUrl
     * returns false.
     */
    private boolean isNewBadHtml(String test) {
        // True only for a non-null address that differs from redirectUrl.
        return test != null && !test.equals(redirectUrl);
    }

    /**
     * Displays a question with positive and negative buttons.
     *
     * @param question The question to pose to the user.
     * @param onClick Called for both buttons.
     * @param onCancel Called when the dialog is cancelled.
     */
    private void showConfirmDialog(String question, final DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        // The same listener serves both buttons. The which argument tells them apart.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // The same listener gets BUTTON_POSITIVE or BUTTON_NEGATIVE in which. A cancel goes to
        // onCancel instead of either button.
        builder.setMessage(question)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * The request is stored first, so the permission and dialog callbacks can finish it. The
     * permission request code is requestType, 1 to 3.
     */
    private void requestRingtonePermission(int requestType, int track) {
        // The request is stored before any branch, so the rationale dialog and
        // onRequestPermissionsResult can read it.
        pendingRequestType = requestType;
        pendingRequestTrack = track;
        // The storage permission is needed before a sound is set. The rationale dialog appears
        // only when the system reports one is due.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown when the user denied before without choosing never to be
            // asked again. The request then goes out only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is read from pendingRequestType at
                                        // click time, so it equals requestType unless another
                                        // request replaced it in the meantime.
                                        ActivityCompat.requestPermissions(Audio594626.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                    } break;
                                    default: {
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                    } break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        });
                return;
            }
            // requestType doubles as the request code, so onRequestPermissionsResult can map 1, 2
            // and 3 to the ringtone, notification and alarm types.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }

        // With the permission already held, the sound is set at once and the request is cleared.
        switch (requestType) {
            case 1: {
                setAsSound(track, RingtoneManager.TYPE_RINGTONE);
            } break;
            case 2: {
                setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
            } break;
            case 3: {
                setAsSound(track, RingtoneManager.TYPE_ALARM);
            } break;
            default: break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * This opens the system write-settings screen for this package. The result comes back to
     * onActivityResult as code 50.
     */
    private void requestSettingsPermission(int requestType, int track) {
        pendingRequestType = requestType;
        pendingRequestTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The action string is the one that
                                // Settings.ACTION_MANAGE_WRITE_SETTINGS holds. The package URI
                                // opens the screen on this app's own toggle.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev897117.app1034306"));
                                // Code 50 is what onActivityResult checks before replaying the
                                // stored request.
                                startActivityForResult(intent, 50);
                            } break;
                            default: {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            } break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

    /**
     * One Toast is reused, so a quick run of messages replaces the shown text instead of queueing.
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        // Null or empty text never creates the toast.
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
     * The manager saves the static last playlist, so it is set before the service starts.
     */
    private void savePlaylistState() {
        // The file name is the same one that loadPlaylist and expandPlaylist use, so a later load
        // reads what this save wrote.
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594626.PlaylistManager.action.SAVE", null, this, Audio594626_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594626_playlist.json");
        Audio594626_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The checks run in order: storage mounted, playlist present, valid index, not a live stream,
     * and a ringtone needs telephony. Each failure shows its own toast.
     */
    private void setAsSound(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem track = null;
            // An invalid position leaves the track null, which gives the could-not-get-item toast.
            if (playlist.isValidIndex(position)) {
                track = playlist.getItem(position);
            }
            if (track != null) {
                if (track.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                } else {
                    // Notification and alarm sounds are allowed without telephony. Only the
                    // ringtone type is refused.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work itself happens in SetRingtoneService, which gets the item, its
                        // playlist folder and the RingtoneManager type.
                        Intent work = new Intent(this, SetRingtoneService.class);
                        work.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_ITEM", track);
                        work.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        work.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(work);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * maxAgeMillis is passed through to the manager. onCreate sends one day, or 0 while track info
     * is shown or being fetched, and onRestart sends one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594626.PlaylistManager.action.LOAD", null, this, Audio594626_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594626_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Only the name and the modes travel in the static slot. The tracks come from the resource
     * array ids in the extras.
     */
    private void expandPlaylist() {
        // The intent is built with the application context, unlike loadPlaylist and
        // savePlaylistState, which pass the activity. The target is the same manager class.
        Intent intent = new Intent(
                "com.mivorio.dev897117.app1034306.Audio594626.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio594626_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio594626/playlist_15";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio594626_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594626_track_files);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594626_track_titles);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594626_track_descriptions);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594626_track_types);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594626_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner shows at once. It is hidden on PLAYLIST_EXPANDED or ERROR_EXPANDING.
        showRefreshProgress();
    }

    /**
     * The adapter is created once and later only gets the new playlist. The list then scrolls back
     * to its saved position.
     */
    private void refreshPlaylistView() {
        // Without a recycler view, nothing is refreshed and autoplay requests stay pending.
        if (recyclerView == null) {
            return;
        }

        // The adapter takes this activity as its context and as both its listeners.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio594626));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll position is applied after every refresh, even when the playlist is
        // null.
        restoreListPosition();

        // Autoplay needs both a playlist and a bound service. Otherwise the requests stay for
        // onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }

        // Autoplay starts only when the service is stopped, or paused on another playlist. The
        // requested track is used up even when nothing starts.
        if (autoPlayTrack >= 0)  {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (!pendingAutoPlay) {
            return;
        } else  {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        }
        pendingAutoPlay = false;
    }

    /**
     * The index is set first so the list shows the selection. Nothing plays without a bound
     * service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set even when no service is bound, so the list shows the selection at
            // once.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Without an adapter, or without an item for the position, nothing is sent to the service.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                // This playlist replaces whatever the service held. The stored resume point is
                // cleared and auto-resume is turned off before the play intent goes out.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", position);
                startService(intent);
                // The title view is cleared, so refreshControls rewrites the title for the new
                // track.
                trackTitleView = null;
                // The play intent doubles as the bind intent when the service is not yet bound.
                if (!serviceBound) {
                    bindRequested = true;
                    // bindRequested is set so onStart does not bind a second time.
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to the label used in the error toasts.
     */
    private String soundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                // Only the ringtone, notification and alarm types are accepted.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * The seek bar is found again on every call. Without it, nothing is updated.
     */
    private void refreshControls() {
        // seekBar is nulled in onStop, so it is found again here on every call.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // The controls are live only while the service plays this playlist. Otherwise the bar is
        // disabled and shows the placeholder.
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The seek bar works in milliseconds, so its max is the track duration.
                seekBar.setMax(audioService.getDuration());
                // The title is overwritten only when no view is cached, no text is set, or the
                // placeholder shows. Messages such as errors stay.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // The position is read once and used for both the bar and the label.
                int currentPosition = audioService.getPosition();
                // A position or duration of -1 is shown as 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                String totalTime = "0:00";
                if (duration != -1) {
                    totalTime = TimeFormatter.format(duration);
                }
                setTotalTime(totalTime);
                if (audioService.isPlaying()) {
                    // This starts the one-second updater, which keeps posting itself while
                    // playback continues.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is set on every call, replacing the one before.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags are handled. The service is sought only when it plays this
                    // playlist, but the time label follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // audioService is non-null here because this branch required it.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // With no service, or with another playlist playing, everything resets to zero and the
            // placeholder, and the rows are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * False when either side is missing. Otherwise the playlist's own sameness test against the
     * service's playlist decides.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isThis = audioService != null && playlist != null;
        if (isThis) {
            isThis = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isThis;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // The pause button shows only when this playlist is the one playing.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        // Exactly one of play and pause is visible after this method.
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
     * This runs once a second while playing and stops rescheduling as soon as playback stops. A
     * position of -1 goes to the seek bar, which clamps progress to its range.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // After onStop clears seekBar, the runnable neither updates nor reposts, which
                // ends the chain.
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    // The next tick is scheduled only while the service reports playing, so a
                    // pause or stop ends the updates.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setCurrentTime(String text) {
        // The time view is looked up once and cached, unlike the seek bar.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is set even when no title view is found, so the placeholder comparisons and
        // the saved state still see the text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The blink stops only when the time view exists, and the view is left visible.
     */
    private void stopBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Section: Shuffle & Repeat Modes

    private void setShuffleMode(ShuffleMode mode, String message) {
        // The local playlist is reshuffled every time shuffle is chosen. The service's copy is
        // reshuffled only when its tracks differ from ours, which avoids shuffling one shared list
        // twice.
        if (playlist != null) {
            // The local playlist's field is set directly.
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist sp = null;
        if (audioService != null) {
            sp = audioService.getPlaylist();
        }
        if (sp != null) {
            sp.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean reshuffle = false;
                if (playlist != null) {
                    reshuffle = !sp.hasSameOrder(playlist);
                } else {
                    reshuffle = true;
                }
                if (reshuffle) {
                    sp.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        // The mode is stored under PREF_SHUFFLE_MODE by its enum name, which readSavedShuffleMode
        // parses back with valueOf.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                // commit writes synchronously, so the mode is stored before the toast.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffle is shown by tint. Off uses the plain shuffle icon in inactiveColor, and on keeps the
     * current icon in activeColor.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                } break;
                // The shuffle icon keeps its current drawable here and only changes tint.
                case SHUFFLE: {
                    color = activeColor;
                } break;
                default: {
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode through its setter, while the local playlist's field is set
     * directly.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name stored here is what readSavedRepeatMode parses back.
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat is shown by icon and tint. Off is the plain icon in inactiveColor, one track is the
     * repeat-one icon in activeColor, and all tracks is the plain icon in activeColor.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                } break;
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                } break;
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                } break;
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * This shared file holds the repeat and shuffle modes. List position lives in the activity's
     * own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev897117.app1034306.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Because the read defaults to SEQUENTIAL, the playlist and service
     * fallbacks are reached only when getPrefs returns null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: the saved preference first, with OFF as its default, then the
     * playlist, then the service, then OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    private RepeatMode readSavedRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String text = prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
            // A stored name that is not a RepeatMode constant makes valueOf throw. The same holds
            // for the shuffle mode below.
            mode = RepeatMode.valueOf(text);
        }
        return mode;
    }

    private ShuffleMode readSavedShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // SEQUENTIAL is the default when nothing was saved.
            String text = prefs.getString(PREF_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(text);
        }
        return mode;
    }

    /**
     * Hands this activity's playlist to the service. If the service already holds a playlist that
     * is the same one but no longer matches it, the selection is first moved to the track the
     * service is on. If the service holds a different playlist, the method returns early and the
     * service keeps what it has. If the service holds none, ours is handed over unchanged.
     */
    private void syncActivityAndServicePlaylists() {
        // Without a service or a playlist, nothing is synced.
        if (audioService == null || playlist == null) {
            return;
        }
        Playlist sp = audioService.getPlaylist();
        Playlist ap = playlist;
        if (sp != null) {
            Playlist.reset();
            if (!sp.matches(ap)) {
                if (!sp.isSamePlaylist(ap)) {
                    return;
                }
                // Keep the track the service is on selected in the new playlist
                int index = sp.getCurrentIndex();
                // The service's own index is trusted only while it still points at the item being
                // played. Otherwise the item is looked up in the new list, first as an item and
                // then by file path. The index stays -1 if neither lookup finds it, and the
                // selection is then left as it was.
                if (index == -1 || !AudioItem.areSame(sp.getItem(index), audioService.getCurrentItem())) {
                    // Example: if index 4 of the service's list no longer holds the item the
                    // service plays, that item is searched for in the new list. Found at 2 by
                    // indexOf, or else by uri, it makes 2 the new selection.
                    AudioItem item = audioService.getCurrentItem();
                    index = -1;
                    if (item != null) {
                        index = ap.indexOf(item);
                        if (index == -1) {
                            index = ap.indexOfUri(item.uri);
                        }
                    }
                }
                if (ap.isValidIndex(index)) {
                    ap.setCurrentIndex(index);
                }
            }
            // The activity copy takes over the service's playback state, because the service is
            // about to drop its own copy for this one.
            ap.playbackState = audioService.getState();
        }
        audioService.setPlaylist(ap);
        audioService.resumePosition = 0;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // When no row is fully visible the position is NO_POSITION (-1), and 0 is stored
            // instead.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            updateListIndex(pos);
        }
    }

    /**
     * The activity's own preferences also keep the playback state name and the current index next
     * to the scroll position.
     */
    private void updateListIndex(int index) {
        // getPreferences uses a file private to this activity class, separate from the shared mode
        // file.
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putInt(KEY_LIST_INDEX, index);
                if (playlist != null) {
                    editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                // commit writes synchronously, before this method returns.
                editor.commit();
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            // Row 0 is used when nothing was saved, and scrollToPosition jumps there without
            // animation.
            int listIndex = sp.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Builds the share text. Title "Intro" with artist "Band" and album "Live" gives "Intro (Band,
     * Live)", followed by a space and the file path. Without a title only the path is used. The
     * result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        boolean showArtist = false;
        boolean showAlbum = false;
        boolean showYear = false;
        boolean showPathNumber =  false;

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                if (artist != null && artist.length() > 0) {
                    showArtist = true;
                }

                if (album != null && album.length() > 0) {
                    showAlbum = true;
                }

                if (year != null && year.length() > 0) {
                    showYear = true;
                }

                // Only the present parts are joined with ", ". Title "Intro" with only year "1999"
                // gives "Intro (1999)", and with nothing beside the title no brackets are added.
                if (showArtist || showAlbum || showYear) {
                    title = title + " (";
                    if (showArtist) {
                        title = title + artist;
                    }
                    if (showAlbum) {
                        if (showArtist) {
                            title = title + ", ";
                        }
                        title = title + album;
                    }
                    if (showYear) {
                        if (showArtist || showAlbum) {
                            title = title + ", ";
                        }
                        title = title + year;
                    }
                    title = title + ")";
                }
                text = title;
                // The path follows a titled item only when the item is remote. An untitled item
                // shows its uri whenever the uri is non-empty.
                if (item.isRemote()) {
                    showPathNumber = true;
                }
            } else {
                String id = item.uri;
                if (id != null && id.length() > 0) {
                    showPathNumber = true;
                }
            }

            if (showPathNumber) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + item.uri;
            }
        }

        // Even an empty text goes through listening_to, so the result is never the bare item text.
        return getString(R.string.listening_to, text);
    }

    /**
     * Always returns "audio_event": "Audio" lower-cased is "audio", and then the suffix is
     * appended.
     */
    private static String buildEventName() {
        String rawName = "Audio";
        String className = rawName.toLowerCase();
        return className + "_event";
    }

    /**
     * The fetch state is cleared at once, while the dialog work is posted to the handler. Empty
     * results show only the title. Otherwise the stream title follows after a blank line, and the
     * listener, peak, max and bitrate lines are built.
     */
    void onItemLoaded(final AudioItem ap, final TrackInfo2 results) {
        // The clearing happens on the caller's thread right away, so a save made before the posted
        // work runs no longer records a fetch.
        metadataTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    if (results == null || results == TrackInfo2.empty()) {
                        trackTitle = ap.title;
                        trackShoutcast = "";
                    } else {
                        // Lines are joined with the platform line separator. A song title "Song"
                        // under item "Radio" gives "Radio", a blank line, then "Song".
                        String newLine = System.getProperty("line.separator");
                        if (results.getSongTitle().length() > 0) {
                            trackTitle = ap.title + newLine + newLine + results.getSongTitle();
                        } else {
                            trackTitle = ap.title;

                        }
                        int id = R.string.metadata_status_offline;
                        // Any non-zero flag counts as online.
                        if (results.status != 0) {
                            id = R.string.metadata_status_online;
                        }
                        String status = getString(id);
                        // The current-listeners line formats two counts into one string: current
                        // and unique.
                        String listeners = getString(R.string.metadata_current_listeners, results.currentListeners, results.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, results.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, results.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, results.bitrate);

                        trackShoutcast = status + newLine +
                                listeners + newLine +
                                peak + newLine +
                                max + newLine +
                                bitrate;
                    }
                    // Stream info has no artist, album or year, so those sections are hidden in
                    // the dialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = ap.description;
                    // The dialog starts at the top and is marked shown before showDialog, because
                    // onPrepareDialog fills it only while trackInfoShown is true.
                    trackInfoScrollY = 0;
                    trackInfoShown = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(ap.uri);
                }
            });
        }
    }

    /**
     * For the tag listener and the fallback runnable: ends the lookup as onItemLoaded does, so the
     * item is not saved as still being fetched.
     */
    void resetTrackInfo() {
        metadataTask = null;
        gettingTrackInfo = null;
    }

    /**
     * For the tag listener and the fallback runnable: new info starts at the top, as in
     * onItemLoaded. onPrepareDialog fills the views.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * For the tag listener and the fallback runnable: nothing more to do before dialog 2 is
     * shown.
     */
    void prepareTrackInfoDialog() {
    }

    /**
     * If the menu item does not exist yet, the request is remembered in progressWhenReady and
     * replayed by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        // Example: before the menu exists, refreshMenuItem is null, so pending stays true.
        // onCreateOptionsMenu then sees progressWhenReady and calls this again, now with the item
        // set.
        boolean pending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        progressWhenReady = pending;
    }

    private void hideRefreshProgress() {
        // Clearing progressWhenReady means a menu built later will not show the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * A color of -1 means it is taken from the contrast color of the toolbar theme. The inactive
     * color is that theme's contrast against the active one. Playback buttons and time text use
     * the active color, and the two indicators start inactive.
     */
    private void applyThemeColor(int color) {
        // If the theme has no toolbar_theme attribute (id 0) and color is -1, activeColor keeps
        // its current value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The inactive color is computed from the toolbar theme against activeColor. Without
            // that theme, it equals activeColor.
            int controlColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
            inactiveColor = controlColor;
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start inactive here. updateShuffleIndicator and updateRepeatIndicator
        // tint them per mode afterwards.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Set from the default display in onCreate. It stays -1 until then, or when no display is
     * returned.
     */
    private int displayRotation = -1;
}
