/*
 * An Android activity that lists one fixed playlist of audio tracks in a RecyclerView, with a
 * control bar, and plays them through a bound AudioService. The playlist is either built at once
 * from four resource arrays or, when those arrays call for expansion, loaded, expanded and saved
 * by Audio594646_PlaylistManager, which replies through local broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver and the once-a-second progressUpdater copy the
 * service's state, position and title onto the control bar, but only while
 * isServiceAndPlaylistReady says the service holds this same playlist. onStart binds the service
 * and registers the receivers, and onStop saves, unbinds and unregisters in turn. Long-pressing a
 * row opens a context menu for sharing, track info dialogs filled by background lookups, and
 * setting the track as a ringtone, notification or alarm sound, which passes through a
 * write-settings then a storage permission step before reaching SetRingtoneService.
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
 * Implements the click listener for the control bar and both PlaylistAdapter callbacks.
 * refreshPlaylistView passes this activity to the adapter constructor three times, so row taps and
 * long presses come back to onItemClick and onCreateItemContextMenu here.
 */
public class Audio594646 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Registered in onStart and removed in onStop. The LOADED and EXPANDED branches both replace
     * the playlist field with the manager's current playlist. Both then overwrite its repeat and
     * shuffle modes with the values read before the swap, so a reload never undoes the user's
     * stored choices.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev897117.app1034306.Audio594646.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If the playlist is currently loaded in the service also set it there
                boolean currentPlaylistLoaded = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                // Get the most recent shuffle and repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // currentPlaylistLoaded was computed against the old playlist before this
                // replacement. It is false with no bound service, and true when the service holds
                // no playlist or one that isSamePlaylist with the old one.
                Playlist newPlaylist = Audio594646_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager leaves the screen as it was: nothing is
                // refreshed, handed to the service or saved.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The field has already been reassigned, so inside setCurrentPlaylistFrom both
                    // the field and the argument refer to the new playlist.
                    setCurrentPlaylistFrom(playlist);
                    refreshPlaylistView();
                    // The indicators use getShuffleMode and getRepeatMode, which read the stored
                    // preferences first, so they match the modes just copied onto the playlist.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the LOADED branch writes the playlist back through the manager; the
                    // EXPANDED branch below does not call savePlaylist.
                    savePlaylist();

                    // Also set on service
                    if (currentPlaylistLoaded) {
                        audioService.setPlaylist(playlist);
                        // In this class, every hand-over of a playlist to the service is followed
                        // by resetting resumePosition to 0.
                        audioService.resumePosition =  0;
                    }

                    // With a service holding this playlist this fills in duration, position and
                    // title and starts progressUpdater while playing; otherwise it resets the bar
                    // to the no_track state.
                    updateControls();

                    // Blink time if paused
                    if (audioService != null && isServiceAndPlaylistReady()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startTitleBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev897117.app1034306.Audio594646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist not found or invalid, expand it
                expandPlaylist();
            } else if ("com.mivorio.dev897117.app1034306.Audio594646.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If the playlist is currently loaded in the service also set it there
                boolean currentPlaylistLoaded = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                // Get the most recent shuffle and repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same replacement as the LOADED branch, without savePlaylist or updateControls.
                // The refresh animation started by expandPlaylist is stopped afterwards even when
                // the manager returned null.
                Playlist newPlaylist = Audio594646_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistFrom(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Also set on service
                    if (currentPlaylistLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition =  0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev897117.app1034306.Audio594646.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev897117.app1034306.Audio594646.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Stop progress indicator if expanding failed
                String statusString = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS");
                // The STATUS extra must hold a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for any other string, while a missing extra is simply
                // ignored.
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only ERROR_EXPANDING has an effect, ending the refresh animation; other
                    // error statuses leave the screen untouched.
                    switch (status) {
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

    /**
     * Registered in onStart and removed in onStop alongside the other receivers. It listens for
     * the results of the SetRingtoneService request started by setAsSound.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No need to do anything here
            } else if ("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR".equals(action)) {
                // No need to do anything here
            }
        }
    }

    /**
     * Copies AudioService broadcasts onto the control bar. Every broadcast is dropped while
     * isServiceAndPlaylistReady is false, so when the shared service plays some other playlist
     * this screen is not changed.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This gate also covers POSITION_CHANGED and ERROR. An error reported while the
            // service holds another playlist is therefore not shown as the title here.
            if (!isServiceAndPlaylistReady()) {
                return;
            }

            if ("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.STATE");
                intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and hold a PlaybackState name; a null or unknown
                // string makes valueOf throw inside onReceive.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing already shows the pause button and zeroes the bar and label, so a
                    // new track starts from 0:00 before its duration is read.
                    case Preparing:
                        // Set track title to current track
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The title is cleared unless it already shows the no_track string, which
                    // updateControls sets as a status message when nothing is ready.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // Reset track title if not already displaying status message
                        if (trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateControls reads duration and position from the service and starts the
                    // progressUpdater loop; resetTitleBlink makes the time visible again after a
                    // pause.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    // Shows the play button and starts the blinking time label, which
                    // resetTitleBlink stops on the next Preparing, Stopped or Playing state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // After any state change every row is redrawn so the adapter can show the new
                // state against the current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is copied to the seek bar, whose max comes from getDuration in
                    // updateControls, and formatted by TimeFormatter for the label. A missing
                    // extra gives position 0.
                    int position = intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track status string instead of a blank
                // title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // While the service is stopped a real track name is replaced by an empty
                    // title, matching the Stopped case above, unless no_track is already showing.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && trackTitleText != null) {
                        if (!trackTitleText.equals(getString(R.string.no_track))) {
                            // If not already displaying status message
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev897117.app1034306.broadcast.ERROR".equals(action)) {
                // Show the error message as track title
                String errorMessage = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the current title unchanged.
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

    /**
     * Polls the bound service while it plays. Each run copies getPosition to the seek bar and time
     * label, then reposts itself one second later only if isPlaying is still true, so the loop
     * ends by itself on pause or stop. updateControls starts it, and nothing runs once onStop has
     * cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // For a position of -1 the label shows 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set false in onCreate and cleared by refreshPlaylistView or onServiceConnected once handled.
     * While true, track 0 starts as soon as both the playlist and the service are present.
     */
    private boolean autoPlayOnLoad;
    private CacheHolder trackLoader;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to TrackNames.getName when no track text is available for sharing.
     */
    int lastTrackIndex = -1;
    /**
     * Hold the sound request code (1 ringtone, 2 notification, 3 alarm) and the playlist index
     * while the write-settings and storage permission dialogs are open. -1 in either means nothing
     * is pending; every deny, cancel and completed path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Toolbar color painted behind the control bar by applyColors; only set when that color is not
     * -1.
     */
    private int listBackgroundColor;
    /**
     * Last text given to setTrackTitle, kept even without a view. It is compared with the no_track
     * string to tell a status message from a track name, and saved as StatusText so onCreate can
     * restore the title.
     */
    private String trackTitleText;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so repeated shuffle or repeat taps replace the shown message
     * instead of queuing new toasts.
     */
    private Toast statusToast = null;
    /**
     * Tint for play, pause, prev, next and the title and time text. Both tint fields are
     * recomputed by applyThemeColor, which onCreate calls with -1.
     */
    private int primaryIconColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off mode, derived from the primary tint
     * by applyThemeColor.
     */
    private int secondaryIconColor = -536870913;
    /**
     * serviceBound is set by playerConnection once connected. bindRequested keeps onStart from
     * issuing a second bindService while a bind is in flight, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Taken from the binder in playerConnection; null until connected and set back to null in
     * onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection. While it is null, the download and delete actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * These four flags gate both the entries added in onCreateItemContextMenu and the matching
     * handlers in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    private Audio594646.AudioServiceReceiver audioServiceReceiver;
    private Audio594646.PlaylistManagerReceiver playlistManagerReceiver;
    private Audio594646.SetRingtoneReceiver ringtoneReceiver;
    /**
     * Obtained in onCreate; all three receivers register with this LocalBroadcastManager, so they
     * only hear broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareMenuVisible = true;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. The first of
     * refreshPlaylistView or onServiceConnected that finds both a playlist and a service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Flipped on each blinker tick: when true the next tick shows the time label, when false it
     * hides it.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created with the activity on the main thread, so Runnables posted from the track info task
     * callbacks run where dialogs can be shown and removed.
     */
    private final Handler mainHandler = new Handler();

    /**
     * True when the resource arrays describe a playlist that the manager must expand. It decides
     * whether onCreate loads or builds the list, whether onStop saves it and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * True while the track info dialog is shown. It is saved in the instance state, and onCreate
     * then loads the playlist with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;

    /**
     * Refresh action from the options menu; null before the menu exists or when no refresh action
     * is needed, in which case startRefreshAnimation defers through progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed; onCreateOptionsMenu starts it
     * once the refresh item is found, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * restored from the saved bundle.
     */
    private boolean needRefreshAction;

    private int displayRotation = -1;

    private static boolean showHints = true;


    /**
     * Playlist shown by the list. After onServiceConnected adopts the service's matching playlist,
     * this is the very object the service plays from, so index and mode changes made here reach
     * the service directly.
     */
    private Playlist playlist;

    private static MivorioActivity.AdPolicy stateChecker = new MivorioActivity.AdPolicy();

    /**
     * Binding callbacks for AudioCacheService. On connect it keeps the service, selects the shared
     * audio_cache.dat file and merges this screen's own cache file into it; on disconnect the
     * track loader is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio594646_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            trackLoader = null;
        }
    };

    // Blinks the current time while playback is paused
    private Blinker titleBlinker = new Blinker(new Runnable() {
        // Each tick alternates the time label between visible and invisible; titleBlinkOn only
        // flips when the view has been found.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Uses the refresh item's expanded action view as the busy indicator. Before the options menu
     * exists it only sets progressWhenReady, and onCreateOptionsMenu calls back here later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Always clears progressWhenReady, so a stop that arrives before the menu exists also cancels
     * the deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Leaves the time label visible, since stopping mid-blink could leave it hidden; does nothing
     * if the label was never looked up.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again when onStop has cleared the field.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the four resource arrays and
     * keep it in Audio594646_playlist.json. First a playlist with the fixed id, the current
     * shuffle and repeat modes and this class as owner, built with no tracks added, is registered
     * as the manager's current playlist. The result comes back later as a PLAYLIST_EXPANDED or
     * ERROR broadcast.
     */
    private void expandPlaylist() {
        // Send request to expand playlist
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594646.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio594646_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio594646/playlist_34";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio594646_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594646_track_files);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594646_track_titles);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594646_track_descriptions);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594646_track_types);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594646_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Started after the request: with a menu present the indicator appears at once, otherwise
        // it is deferred until the menu is created.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and later swaps its playlist, then scrolls back to the
     * saved list position and starts any pending auto play. Returns early if onCreate has not yet
     * found the RecyclerView.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio594646));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Runs after every adapter update, so each reload returns the list to the row stored by
        // saveListPosition.
        restoreListPosition();

        // Start a pending auto play if the service is not busy with this playlist
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean areSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: with AutoPlayTrack 3, a service that is stopped, or paused on another
                // playlist, starts track 3. If it is playing, or paused on this same playlist,
                // nothing starts, but autoPlayTrack is still reset to -1.
                if (audioService.isStopped() || (audioService.isPaused() && !areSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending index and no auto-play flag this returns before the reset below,
                // which leaves autoPlayOnLoad false anyway.
                if (!autoPlayOnLoad) {
                    return;
                }
                boolean areSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !areSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayOnLoad = false;
        }
    }

    /**
     * A fixed-name preferences file, independent of the activity class, holding REPEAT_MODE and
     * PLAYLIST_MODE. getPreferences, used for the list position, is keyed to this activity class
     * instead.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.mivorio.dev897117.app1034306.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns OFF when nothing is stored; valueOf throws if the stored text is not a RepeatMode
     * name. null is only returned if getSharedPreferences itself gives null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences activityPrefs = getActivityPreferences();
        if (activityPrefs != null) {
            return Playlist.RepeatMode.valueOf(activityPrefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * The stored preference wins. The playlist, the service and finally OFF are consulted only
     * when loadRepeatMode returns null, and setRepeatMode always writes the preference.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same as loadRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences activityPrefs = getActivityPreferences();
        if (activityPrefs != null) {
            return Playlist.ShuffleMode.valueOf(activityPrefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * The stored preference wins; the playlist, the service and finally SEQUENTIAL are fallbacks
     * for a null from loadShuffleMode only.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the index stored by saveListPosition, or to 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null){
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row, or 0 when no row is fully visible (NO_POSITION),
     * plus the playlist's playback state name and current index. commit writes synchronously;
     * called from onPause and before a manual refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int lastVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastVisible == RecyclerView.NO_POSITION) {
                lastVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastVisible);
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
     * Asks the manager service to load Audio594646_playlist.json with the given maximum age.
     * onCreate passes 24*60*60*1000 = 86,400,000 ms normally and 0 while track info is involved.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594646.PlaylistManager.action.LOAD",
                null, this, Audio594646_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME",
                "Audio594646_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594646.PlaylistManager.action.SAVE",
                null, this, Audio594646_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME",
                "Audio594646_playlist.json");
        // The intent carries only the file name, so the playlist to save is handed over through
        // the manager's current playlist before the service starts.
        Audio594646_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * True when there is no TelephonyManager at all or when the phone type is anything but
     * PHONE_TYPE_NONE. It gates the ringtone menu entry and ringtone requests in setAsSound.
     */
    private boolean hasPhoneFeature() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Maps the three RingtoneManager types to display names used in setAsSound's error toasts; any
     * other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch(soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Lowercases the activity type and appends _event, giving audio_event.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Class names come from the activity_000_classes string array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
        return activityClasses;
    }

    /**
     * A toolbar color of -1 leaves the control bar background unchanged. The text color goes to
     * applyThemeColor, where -1 means taking the color from the toolbar theme.
     */
    @Override
    protected final void applyColors(int toolbarBackgroundColor, int textColor) {
        if (toolbarBackgroundColor != -1) {
            listBackgroundColor = toolbarBackgroundColor;
            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(listBackgroundColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * Builds the long-press menu for one row. Each item's id is the row position and its group id
     * the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
     * onContextItemSelected decodes. An invalid position adds nothing; a null item still gets the
     * sound and share entries under a generic header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneFeature()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored; otherwise the tapped row plays and a Play analytics event is
     * logged.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        // Tracker
        getEventPrefix();
        getString(R.string.Audio594646_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio594646");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio594646_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return stateChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Works out the two tints and paints the controls. primaryColor -1 takes the primary text
     * color of the toolbar theme, and keeps the previous tint when the theme attribute is 0.
     * secondaryIconColor starts equal to the primary tint and becomes the theme's secondary color,
     * derived from the primary, when a toolbar theme exists.
     */
    private void applyThemeColor(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContentColor = ThemeUtils.getThemedContext(this, toolbarTheme);
                primaryIconColor = ThemeUtils.getPrimaryTextColor(toolbarContentColor);
            }
        } else {
            primaryIconColor = primaryColor;
        }
        // The shuffle and repeat indicators get this secondary tint here, but
        // updateShuffleIndicator and updateRepeatIndicator set their tint again for each mode.
        secondaryIconColor = primaryIconColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContentColor = ThemeUtils.getThemedContext(this, toolbarTheme);
            secondaryIconColor = ThemeUtils.getSecondaryTextColor(toolbarContentColor, primaryIconColor);
        }

        // Local lookups that shadow the playButton and totalTimeView fields; the fields are left
        // as they were.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryIconColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryIconColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryIconColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request code 50 comes from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission now holds and a request is pending, the
     * flow moves on to the storage permission step; if not, the pending state is cleared. Every
     * code is also passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    // Has been given permission to write settings, so proceed with permission to write external storage
                    setWithStoragePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API level M the write-settings permission needs no runtime grant, so this returns
     * true there.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Codes 1, 2 and 3 match the sound types requested in setWithStoragePermission. A grant sets
     * pendingItemId as that sound; a denial or an empty result array does nothing. The pending
     * fields are cleared afterwards for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Second step of the set-as-sound flow. It records the pending request, then either asks for
     * WRITE_EXTERNAL_STORAGE, after an explanation dialog when the system says one should be
     * shown, or calls setAsSound at once when the permission is already held. When asking, the
     * answer arrives in onRequestPermissionsResult under the same request code.
     */
    private void setWithStoragePermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission not granted, ask if should explain why
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show explanation
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Only the positive button keeps the pending request alive; the
                                // negative button, any other button and a cancel all reset both
                                // fields.
                                switch(id) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Audio594646.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // No need to explain, request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is available
            switch (requestCode) {
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * First step on API level M and later when Settings.System.canWrite is false. After the user
     * confirms, the system write-settings screen opens for this package with request code 50, and
     * onActivityResult resumes with the stored code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch(id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI names this app's package so the settings screen
                                // opens on this app's switch.
                                intent.setData(Uri.parse("package:com.mivorio.dev897117.app1034306"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons, so it must switch on the button constant; back presses and
     * outside touches reach the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Ignores null or empty text; the toast is created once and then only its text is replaced.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary tint, and SHUFFLE keeps the current image
     * with the primary tint. A null mode would throw in the switch.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int color;
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryIconColor;
                    break;
                case SHUFFLE:
                    color = primaryIconColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryIconColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the activity playlist and the service playlist, which may be
     * separate objects. Turning shuffle on shuffles the activity playlist, and shuffles the
     * service playlist only if its order then differs, so a shared or identically ordered list is
     * not shuffled twice. The mode is stored under PLAYLIST_MODE, where getShuffleMode reads it
     * first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ?
                audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean areSamePlaylist = playlist != null
                        ? serviceList.hasSameOrder(playlist) : false;
                if (!areSamePlaylist) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Persist for new playlists
        SharedPreferences activityPrefs = getActivityPreferences();
        if (activityPrefs != null) {
            SharedPreferences.Editor editor = activityPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary tint, ONE_TRACK the repeat-one icon in the
     * primary tint, and ALL_TRACKS the plain repeat icon in the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryIconColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryIconColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryIconColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryIconColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service through its setter and on the activity playlist directly,
     * refreshes the indicator and stores REPEAT_MODE, which getRepeatMode returns from then on. A
     * null mode would throw in updateRepeatIndicator's switch.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Persist for new playlists
        SharedPreferences activityPrefs = getActivityPreferences();
        if (activityPrefs != null) {
            SharedPreferences.Editor editor = activityPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist, so while the service plays another playlist the play button
     * stays visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isServiceAndPlaylistReady();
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
     * False without a cache service or with a null or empty name; otherwise checks on disk the
     * path the cache service builds for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URL other than the last stream whose info lookup failed.
     * onPrepareDialog uses it to skip a new request for a URL that already failed.
     */
    private boolean differsFromLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Hands a freshly loaded playlist to a bound service. When the service holds a playlist, the
     * new one takes the service's playback state, and if the service's playlist does not match the
     * activity's but is the same logical playlist, the current index moves to the track the
     * service is actually on. A service holding an unrelated playlist is left as it was; in every
     * other case its playlist is replaced.
     */
    private void setCurrentPlaylistFrom(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(playlist)) {
                    // The service holds some other playlist, so it is left untouched: no
                    // setPlaylist and no resumePosition reset.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on as current track
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 2 but its item at 2 is not its current item.
                    // The new list is then searched for the current item, and failing that for its
                    // URI. A result of -1 fails isValidIndex and leaves the new playlist's index
                    // unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The new playlist takes the service's playback state so the adapter and
                // saveListPosition see what the service is doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Looks the seek bar up again on every call, since onStop clears it. With the service holding
     * this playlist it enables seeking, sets the max to the duration, fills times and title,
     * starts progressUpdater while playing and installs the seek listener. Otherwise it disables
     * the bar, zeroes both times, shows no_track and redraws the list.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServiceAndPlaylistReady()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title comes from the service only when none is set or no_track is
                    // showing, so an error message from the ERROR broadcast stays visible.
                    if (trackTitleView == null || trackTitleText == null || trackTitleText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int trackDuration = audioService.getDuration();
                    if (trackDuration != -1) {
                        setTotalTime(TimeFormatter.format(trackDuration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progressUpdater loop, which keeps going while
                        // the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Configure seek bar event listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // A new listener is set on every updateControls call. Only user drags seek the
                    // service, and only while it still holds this playlist; the time label follows
                    // the thumb either way.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServiceAndPlaylistReady()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                // Updates the buttons after the listener is set, so play or pause matches the
                // service's current playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                // recyclerView is used without a null check, so this branch relies on onCreate
                // having found the RecyclerView.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items. The refresh
     * item is remembered for the busy indicator, and a refresh that started earlier
     * (progressWhenReady) starts its animation now. The result is whatever the base class's
     * createOptionsMenu returns.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Configure refresh option
        if (needRefreshAction) {
            // Stored so startRefreshAnimation and stopRefreshAnimation can expand or collapse its
            // action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If still loading remote playlist, start animation
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the radio entries that match the stored modes each time the menu opens. SEQUENTIAL
     * checks shuffle off and every other shuffle mode checks shuffle on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem modeMenuItem = shuffleModeSubMenu.findItem(shuffleMode
                        == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                // OFF and any unlisted value check repeat off; ALL_TRACKS and ONE_TRACK check
                // their own entries.
                switch (repeatMode) {
                    case OFF:
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem modeMenuItem = repeatModeSubMenu.findItem(menuItemId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Decodes items built by onCreateItemContextMenu: the item id is the playlist index and the
     * group id the action. An id of -1 and unknown groups go to super; a handled group returns
     * true even when a guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone
                    if (ringtoneAllowed) {
                        // Sound actions need write-settings permission first on API level M and
                        // later, then storage permission. The request code equals the group id and
                        // picks the sound type in setWithStoragePermission.
                        if (canWriteSettings()) {
                            setWithStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    // Notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setWithStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    // Alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setWithStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareAllowed) {
                        // Shares the chosen row as plain text through an ACTION_SEND intent; a
                        // missing playlist or item shows a long error toast instead.
                        Intent shareIntent = null;
                        String nowPlaying = "";
                        int errorResId = 0;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                nowPlaying = formatTrackLabel(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            TrackNames.getName(this, lastTrackIndex));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                errorResId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            errorResId = R.string.error_no_playlist;
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Stores the item, then shows dialog 3, the progress dialog.
                            // onPrepareDialog starts the info lookup for pendingTrackInfoItem and
                            // later swaps in dialog 2.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Live streams and items that are not downloadable are skipped without a
                        // message.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Two PendingIntents are built: one telling AudioService to play this
                            // index of this playlist, and one letting it reload the playlist file.
                            // Each gets its own IdGenerator request code so they stay distinct.
                            int audioRequestCode = IdGenerator.next();

                            // Intent for the audio service to play the track once it is downloaded
                            Intent audioIntent = new Intent("com.mivorio.dev897117.app1034306.audio.action.PLAY",
                                    null, this, AudioService.class);
                            audioIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", index);
                            audioIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                audioIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            audioIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio594646_PlaylistManager.getPrefix());
                            String title = audioItem.title;
                            if (title != null && !title.isEmpty()) {
                                audioIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TITLE", title);
                            }

                            // PendingIntent the service can use to load the playlist
                            Intent loadPlaylistIntent = Audio594646_PlaylistManager.createLoadIntent(this, "Audio594646_playlist.json");
                            audioIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                            PendingIntent audioPendingIntent = PendingIntent.getService(this,
                                    audioRequestCode, audioIntent, 0);
                            // With a bound cache service the download starts directly; otherwise
                            // an AUTOPLAY download intent carries the play PendingIntent to
                            // AudioCacheService.
                            if (audioPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, audioPendingIntent);
                                } else {
                                    // Create download intent and set auto play flag and intent
                                    Intent downloadIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT", audioPendingIntent);
                                    startService(downloadIntent);
                                }

                                // Tracker
                                getEventPrefix();
                                getString(R.string.Audio594646_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio594646");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download track to cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null  && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Stop downloading
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row and log a Play event.
                case 14:
                case 15:
                    playTrack(index);

                    // Tracker
                    getEventPrefix();
                    getString(R.string.Audio594646_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio594646");
                    break;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        // Pause applies only when the service holds this playlist and the chosen
                        // row is its current track. resumePosition and auto-resume are cleared
                        // first, then the service's own pause action is sent through startService.
                        boolean shouldPause = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (shouldPause) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean shouldStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (shouldStop) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Restart
                    if (audioService != null && playlist != null) {
                        // For the service's current track this seeks to 0 and resets the cached
                        // progress. Any other row only resets the cached progress, which needs a
                        // cache service. The list is redrawn only if something was reset.
                        boolean shouldRestart = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            // Set position to 0 for new playback.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            shouldRestart = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            shouldRestart = true;
                        }
                        if (shouldRestart) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete cache file for item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Handles the control bar. Prev and next go through the service when it holds this playlist;
     * otherwise they only move the activity playlist's index and redraw. Shuffle toggles between
     * its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The activity playlist is handed over before the play intent, so
                        // TRACK_INDEX refers to this playlist even if the service held another.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;

                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        // Without a playlist, index 0 is sent.
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        // Tracker
                        getEventPrefix();
                        getString(R.string.Audio594646_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio594646");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // Example: with the service on another playlist, prev only steps this playlist
                    // back one track and redraws the rows; nothing is played.
                    if (isServiceAndPlaylistReady()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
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
                    break;
                case R.id.next:
                    if (isServiceAndPlaylistReady()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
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
                    break;
                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL counts as shuffled here, so the tap switches
                    // back to SEQUENTIAL.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Example: from OFF a tap gives ONE_TRACK with the repeating_current_song
                    // toast, a second gives ALL_TRACKS and a third OFF again.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Returns true for handled items. The shuffle items set handled to false, as do the repeat
     * items without a playlist, so those also reach super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved before the rebuild, so refreshPlaylistView can scroll
                // back to it when PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();

                // Tracker
                getEventPrefix();
                getString(R.string.Audio594646_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio594646");
                break;
            case R.id.share:
                // Prefers the service's now-playing text wrapped in listening_to, followed by a
                // space and the URI of a remote item. Without a service track, the playlist's
                // current item goes through formatTrackLabel; with neither, the station name from
                // TrackNames is used.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = formatTrackLabel(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    // No info available. Just say listening to this station.
                    nowPlaying = getString(R.string.listening_to,
                            TrackNames.getName(this, lastTrackIndex));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        nowPlaying);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the control bar from a ViewStub, wires its buttons, creates the list and restores
     * track-info and refresh state from a saved bundle. It reads AutoPlayTrack on a fresh launch,
     * then obtains the playlist: loaded through the manager when expandable, built at once from
     * resource arrays otherwise, or left to a load or expansion already running, whose broadcast
     * fills it in.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio594646_activity_title);

        // setInflatedId(NO_ID) keeps the id the music_controls layout gives its root, instead of
        // replacing it with the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // use a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is dereferenced without a check, so audio_main must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfoNow;
        // A saved bundle restores the track info dialog fields and the title. A saved pending item
        // means a lookup was under way, which also forces a fresh playlist load below.
        if (savedInstanceState != null) {
            gettingTrackInfoNow = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfoNow;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfoNow = true;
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
                setTrackTitle(trackTitleText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfoNow = false;
        }

        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack, so a recreated activity does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnLoad = false;

        // Playlist logic
        if (!Audio594646_PlaylistManager.isLoadingOrExpanding(this)) {
            // No saved playlist to be loaded
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio594646_track_types,
                    R.array.Audio594646_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: on a normal start the maximum age is 24*60*60*1000 = 86,400,000 ms;
                // with the info dialog shown or loading it is 0.
                if (!showingTrackInfo && !gettingTrackInfoNow) {
                    // Reload playlist if it is more than 1 day old
                    loadPlaylist(24 * 60 * 60 * 1000);
                } else {
                    loadPlaylist(0);
                }
            } else {
                // Build the playlist from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same id string as used in expandPlaylist.
                builder.id = "Audio594646/playlist_34";
                builder = builder.addTracks(this,
                        R.array.Audio594646_track_files,
                        R.array.Audio594646_track_titles,
                        R.array.Audio594646_track_descriptions,
                        R.array.Audio594646_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // During a running load or expansion only a fresh launch recomputes the flags; a
            // recreated activity keeps those restored from the bundle.
            if (savedInstanceState == null) {
                // Enable refresh option if the playlist can be expanded
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio594646_track_types,
                        R.array.Audio594646_track_files);
            }
            // A running expansion shows the busy indicator, deferred through progressWhenReady
            // because the menu does not exist yet.
            if (Audio594646_PlaylistManager.isExpanding(this)) {
                // If playlist is already expanding, use refresh animation.
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load banner ad
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save display rotation
        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the toolbar theme's text color.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 is the track info dialog built around audio_track_info; both OK and cancel clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel aborts the
     * running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Acts only while a task is running. removeDialog discards the managed
                        // dialog, so the next showDialog(3) builds and prepares a fresh one.
                        if (trackInfoLoadTask != null) {
                            trackInfoLoadTask.cancel(true);
                            trackInfoLoadTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2 it fills each section from the trackInfo fields and hides the heading, divider
     * line and text of every empty section. For dialog 3 it starts the lookup for
     * pendingTrackInfoItem: stream info for live streams, asset metadata for assets and URL
     * metadata otherwise. Each path ends by removing dialog 3 and showing dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows track_has_no_title.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                } else {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                } else {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                } else {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                } else {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll offset saved in onSaveInstanceState is applied in a posted
                        // Runnable, so it runs once the dialog has been laid out.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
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
                return;
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // For a live stream that failed last time, the request is skipped and the dialog
                // opens with TrackInfo2.empty(), which setTrackInfo treats as having no metadata.
                if (audioItem.type.isLiveStream()) {
                    if (differsFromLastBadHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.ItemListener() {
                            @Override
                            public void onLoaded(TrackInfo2 metadata) {
                                showTrackInfo(audioItem, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Remembers the failing URL so the next request for it skips the
                                // network task.
                                lastBadHtml = audioItem.uri;
                            }
                        });
                        trackInfoLoadTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }
                pendingTrackInfoItem = audioItem;
                // Shared by the asset and URL tasks. It falls back to the item's title when the
                // metadata has none, clears the Shoutcast section and the scroll offset, then
                // shows dialog 2.
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        trackInfoLoadTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                        trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
                        trackInfoAlbum = info != null ? info.album : null;
                        trackInfoArtist = info != null ? info.artist : null;
                        trackInfoYear = info != null ? info.year : null;
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoLoadTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        // Asset path is the playlist folder, a slash and the file name; a null or
                        // empty folder uses the bare name, and no playlist uses the folder
                        // Audio594646. Example: folder f and file a.mp3 give f/a.mp3.
                        String folder = playlist != null ? playlist.folder : "Audio594646";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException for a missing asset or a compressed one; the
                        // catch then shows the dialog with only the item's own title and
                        // description.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoLoadTask = null;
                        pendingTrackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    setTrackInfo(audioItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                MetadataLoader urlTask = new MetadataLoader(listener);
                trackInfoLoadTask = urlTask;
                urlTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Without a pending item there is nothing to look up, so the progress dialog is
            // removed on a later pass of the main loop.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Saves the info dialog contents and scroll offset, the last failed stream URL, the refresh
     * flags and the title text under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live ScrollView only while the dialog is showing;
        // otherwise the last known offset is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", trackTitleText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For an expandable playlist, the manager's stored status is checked again on returning from
     * the background: EXPANDED starts a new expansion and SAVED a load with a one-day maximum age
     * of 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio594646_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Binds AudioService, creating it if needed, unless already bound or binding, registers each
     * of the three local receivers that is not registered, then refreshes the controls. onStop
     * undoes each step, so the two must stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Load the current preference from settings
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the music service
        if (!serviceBound && !bindRequested) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind twice.
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev897117.app1034306.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.Audio594646.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594646.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594646.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594646.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    /**
     * The gate used throughout the class: true only with a bound service whose playlist
     * isSamePlaylist with the activity's.
     */
    private boolean isServiceAndPlaylistReady() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
     * sync task, unbinds, unregisters the receivers and drops the cached title view and seek bar
     * so later calls look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // If playlist isn't already saved, save it now
        if (playlistExpandable && !Audio594646_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is busy, so this save does not run over a save or
            // expansion in progress.
            savePlaylist();
        }

        // Cancel the cache sync
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbind from the audio player service
        if (serviceBound) {
            unbindService(playerConnection);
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        resetTitleBlink();
    }

    @Override
    public void onDestroy() {
        if (trackInfoLoadTask != null) {
            trackInfoLoadTask.cancel(true);
            trackInfoLoadTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Builds the share text. Title T with artist A, album B and year Y gives "T (A, B, Y)". Without
     * the artist it gives "T (B, Y)", with only a year "T (Y)", and with none of them just "T". A
     * shareable URI is appended after a space. With no title, the URI alone is used. The result
     * always goes through the listening_to format, even for a null item.
     */
    private String formatTrackLabel(AudioItem audioItem) {
        String trackLabel = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.artist;
                String year = audioItem.album;
                String genre = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                if (hasAlbum || hasYear || hasGenre) {
                    trackLabel = title + " (";
                    if (hasAlbum) {
                        trackLabel += album;
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                        if (hasGenre) {
                            trackLabel += ", " + genre;
                        }
                    } else {
                        if (hasYear) {
                            trackLabel += year;
                            if (hasGenre) {
                                trackLabel += ", " + genre;
                            }
                        } else if (hasGenre) {
                            trackLabel += genre;
                        }
                    }
                    trackLabel += ")";
                } else {
                    trackLabel = title;
                }
                String uri = audioItem.uri;
                if (audioItem.isRemote()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackLabel = audioItem.uri;
                }
            }
        }
        trackLabel = getString(R.string.listening_to, trackLabel);
        return trackLabel;
    }

    /**
     * Fills the dialog fields for a stream. With real metadata, a non-empty song title goes below
     * the item title after a blank line, and the Shoutcast section lists status, current and
     * unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are always
     * blanked.
     */
    private void setTrackInfo(AudioItem audioItem, TrackInfo2 metadata) {
        String shoutcastInfo;
        // Compared by reference with TrackInfo2.empty().
        if (metadata != null && metadata != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle() : audioItem.title;
            // A status of 0 shows offline and any other value online.
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the task fields at once, then posts the dialog switch to mainHandler so removeDialog
     * and showDialog run on the main thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 metadata) {
        trackInfoLoadTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * On connect it stores the service, refreshes the controls and reconciles the playlists. A
     * non-empty service playlist that isSamePlaylist with the activity's is adopted, so both share
     * one object; a missing or empty one is replaced by the activity's. A service holding some
     * other playlist is left alone. Pending auto play runs last, and the indicators are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Get the player instance for the service
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isServiceAndPlaylistReady()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTitleBlink();
                }
            }

            if (playlist != null && audioService != null) {
                // Check if service already has this playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none, so the activity's playlist is handed
                // over instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Give the playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // Check if auto play was pending
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Moves the activity playlist to index, then reads the item from the adapter; without an
     * adapter item or a service nothing is sent. Otherwise the service gets this playlist and a
     * play intent for index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ?
                (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            // Tell the service to start playback with the index passed here.
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", index);
            startService(i);

            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // If the activity is not bound yet, the same play intent is reused to bind, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                // Bind to audio service
                bindRequested = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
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
     * Final step of the set-as-sound flow. It shows a toast and stops when external storage is not
     * mounted, the index is invalid, the item is a live stream, or a ringtone is asked for without
     * phone support. Otherwise it starts SetRingtoneService with the item, the playlist folder and
     * the RingtoneManager type.
     */
    private void setAsSound(int index, int soundType) {
        if (!isExternalStorageMounted()) {
            String message = getString(
                    R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(index) ?
                    playlist.getItem(index) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // Notification and alarm sounds are allowed on any device; only the ringtone
                    // type needs hasPhoneFeature.
                    if (hasPhoneFeature() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        String message = getString(
                                R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Stores the text even when the view is missing, so a later lookup or the saved state still
     * has it.
     */
    private void setTrackTitle(String trackTitle) {
        trackTitleText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with what the service is playing, and returns whether anything changed so onPostExecute can
     * redraw. It reads everything through the activity field, which has to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio594646 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist activityPlaylist = activity.playlist;
            boolean changed = false;
            if (activityPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                // Sync item state with the actual cache file state
                if (activity.audioService != null) {
                    // serviceIsPlaying means the service holds this playlist, not that audio is
                    // running; otherwise AudioItem.empty() is used as the service item so no row
                    // matches it.
                    boolean serviceIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentServiceItem = serviceIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemId = audioItem.uri;
                            boolean isServiceItem = audioItem.isSameItem(currentServiceItem);
                            if (activity.cacheService.isInCache(itemId)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemId);
                                // A pinned entry whose file is missing, or with caching disabled,
                                // gets setItemFlag(false). An unpinned DOWNLOADED entry gets
                                // setItemFlag(true) when its file exists, or state NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(itemId, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(itemId, true);
                                    } else {
                                        activity.cacheService.setItemState(itemId, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // With auto download on, a QUEUED entry of a downloadable,
                                // non-live item starts downloading. A PLAYING or STREAMING entry
                                // that is not the service's current item becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!serviceIsPlaying || !isServiceItem)) {
                                    activity.cacheService.setItemState(itemId, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Match the state of the item the service is on
                            if (serviceIsPlaying && isServiceItem) {
                                // The service's current item becomes STREAMING or PLAYING while
                                // playing and PAUSED while paused; in any other state the loop
                                // moves on without changing it.
                                AudioCacheService cacheService;
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.cacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.cacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.cacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemState(itemId, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the flag and DOWNLOADED checks run; entries that need
                    // no change continue without marking the pass as changed.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemId = audioItem.uri;
                            if (activity.cacheService.isInCache(itemId)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemId);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(itemId, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(itemId, true);
                                    } else {
                                        activity.cacheService.setItemState(itemId, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the whole list only when the pass reported a change and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheUpdateTask;

    // View and handling for track info dialog
    View trackInfoView;
    /**
     * Scroll offset of the info dialog, read from its ScrollView in onSaveInstanceState and
     * applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Text of the Shoutcast section; set to an empty string for items that are not live streams.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched while dialog 3 is shown; saved as a Parcelable in the
     * instance state and cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoLoadTask;

    /**
     * URL of the last stream whose info lookup failed, saved as LastBad7Html and compared in
     * differsFromLastBadHtml.
     */
    volatile String lastBadHtml;
}
