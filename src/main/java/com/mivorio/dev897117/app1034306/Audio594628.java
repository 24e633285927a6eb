/*
 * Shows one fixed playlist as a scrolling list with transport controls, while the actual playback
 * happens in a bound AudioService. The activity drives that service with started-service intents
 * and follows it through local broadcasts. The list is either built straight from resource arrays
 * or, when expandable, loaded, expanded and saved by Audio594628_PlaylistManager, whose broadcasts
 * replace the playlist field and pass it on to the service. Shuffle and repeat modes are persisted
 * in shared preferences and mirrored onto both the local and the service playlists. onStart binds
 * and registers receivers, and onStop saves, unbinds and unregisters them, so the two must stay
 * paired.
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
 * Serves as the click listener for its own buttons and as both the row-click and context-menu
 * listener for PlaylistAdapter, which is why populateTrackList passes this activity to the adapter
 * three times.
 */
public class Audio594628 extends MivorioActivity 
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, 
        PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance of the activity; shouldShowAds queries it with the policy key
     * "none".
     */
    private static MivorioActivity.AdPolicy adSettings = new MivorioActivity.AdPolicy();
    /**
     * Assigned in onCreate before any receiver exists; every receiver is registered on and removed
     * from this local manager, so only broadcasts sent within the app's own process reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the theme colour that applyColors last applied to the music controls background; stays
     * 0 until a colour other than -1 arrives.
     */
    private int accentColor;
    /**
     * Mirrors the text last passed to setTrackTitle. This lets the title be compared with the "no
     * track" string even while trackTitleView is null, and it is saved across recreation under
     * StatusText.
     */
    private String trackTitleText;
    /**
     * Taken from the binder in playbackConnection; null until the first bind and again after
     * onDestroy, which is why nearly every use is null-checked first.
     */
    private AudioService playbackService;
    private AudioServiceReceiver playbackReceiver;
    private boolean cacheBound;
    /**
     * Set only through cacheConnection. While it is null, the cache actions fall back to starting
     * AudioCacheService with DOWNLOAD or DELETE intents.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * Used only as the track number given to TrackNames.getName when the share text would
     * otherwise be empty.
     */
    int currentTrackIndex = -1;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * True while the track info dialog (id 2) is meant to be on screen; cleared by its OK and
     * cancel handlers and carried across recreation in the saved state.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView; captured in onSaveInstanceState, reapplied in
     * onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text for each section of the info dialog, filled by fillTrackInfo. A null or empty field
     * hides that section's heading, divider line and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched behind the progress dialog (id 3). It is saved in the
     * instance state, so a recreated activity treats the fetch as still active.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URI compared by differsFromLastBadHtml: a stream whose URI equals it skips the
     * network fetch and shows only the item's own fields. Declared volatile so that a write on one
     * thread is visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * The list shown in trackList. It is replaced whole when the manager broadcasts a loaded or
     * expanded list, and it may be swapped for the service's own instance when binding finds the
     * same playlist there.
     */
    private Playlist playlist;
    private CacheHolder cacheHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True when the track resources describe a list that Audio594628_PlaylistManager must expand.
     * It decides loading in onCreate, reloading in onRestart and saving in onStop, and it is kept
     * in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the list and the service are ready. onCreate sets it
     * false, and it is cleared after being honoured.
     */
    private boolean autoPlayPending;

    // State variables related to asking the user for permission to write files or settings:
    private int pendingPermissionType = -1;
    /**
     * The type code (1 ringtone, 2 notification, 3 alarm) and the track index are kept here across
     * a permission round trip. A value of -1 in either field means no request is pending.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh menu item, or null when the menu has not been built yet or the refresh action
     * was removed from it.
     */
    private MenuItem refreshItem;
    /**
     * Records that the spinner should start once refreshItem exists. onCreateOptionsMenu replays
     * it, and it is saved as StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh item in the options menu; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * One Toast, created lazily and reused by showToast, so a new status replaces the text on
     * screen instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * applyIconColors reassigns both colours. The primary colour keeps this initial value only
     * when it is given -1 and the toolbar theme attribute resolves to 0.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and unbinding. serviceBindRequested keeps
     * onStart from binding a second time while a bind is still in flight, and onStop resets both
     * flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These switches decide which context-menu entries appear and whether the share action stays
     * in the options menu; onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Which visibility the blinker applies on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity object is constructed, so runnables posted to it run on that
     * thread's looper, where it is safe to touch views and dialogs.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
     * onServiceConnected and populateTrackList first finds both the list and the service ready
     * uses it and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs the binding handshake: it records the service, refreshes the controls, then reconciles
     * the two playlists before honouring any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service, and get() unwraps the instance; a
            // null result is tolerated by the checks that follow.
            playbackService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Ensure the playback controls are refreshed immediately after binding.
            updatePlaybackControls();

            // If the user is just resuming a paused session, start the time display blinking:
            if (playbackService != null && isPlaylistActive() &&
                    playbackService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciliation needs both sides. If the list has not arrived yet,
            // PlaylistManagerReceiver later hands it to the service through syncServicePlaylist.
            if (playlist != null && playbackService != null) {
                final Playlist servicePlaylist = playbackService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's playlist in place of ours when it is the same playlist:
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance keeps this activity's current index and
                        // playback state identical to what the service is actually playing.
                        playlist = servicePlaylist;
                        // resumePosition and auto-resume are cleared each time this activity hands
                        // over or adopts a playlist, the same pair of steps playTrack uses.
                        playbackService.resumePosition = 0;
                        playbackService.setAutoResume(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service doesn't have a playlist, so assign our playlist to the service:
                    playbackService.setPlaylist(playlist);
                    playbackService.resumePosition = 0;
                    playbackService.setAutoResume(false);
                }

                // An explicit track from the intent wins over the generic autoPlayPending request,
                // which starts at index 0. Each request is cleared once used, so it plays only
                // once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The mode indicators read the saved preferences first, so they can be drawn correctly
            // even before any playlist exists.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Handles the cache service binding: it records the service and points it at its storage
     * files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Tell the cache service the filenames to use to store its in-memory collection:
            cacheService.selectFile("audio_cache.dat");
            // Runs right after selectFile and merges the entries saved under this activity's own
            // file name into the selected collection.
            cacheService.loadAndMerge("Audio594628_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache holder is dropped along with the bound flag, so nothing keeps using state
            // tied to the lost connection.
            cacheHolder = null;
        }
    };

    // Toggles the visibility of the current time display while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time label between visible and invisible. stopBlinking forces it
            // back to visible, so it never stays hidden after blinking ends.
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

    // Updating seek bar
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the service position into the seek bar and the time label; it does nothing
            // once onStop has cleared seekBar.
            if (playbackService != null) {
                if (seekBar != null) {
                    final int currentTime = playbackService.getPosition();
                    // getPosition returns -1 when no position is known. The bar is then given -1,
                    // which SeekBar clamps to its minimum, and the label shows 0:00.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }
                    // Reposts itself every second only while playing, so pausing or stopping ends
                    // the loop after at most one more tick. updatePlaybackControls and the Playing
                    // broadcast start it again.
                    if (playbackService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Produces "audio_event", the lower-cased type followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Expanding the refresh item's action view shows the spinner. If the menu has not been created
     * yet, refreshSpinning remembers the request so onCreateOptionsMenu can replay it; the flag is
     * false whenever the spinner was started directly.
     */
    private void showRefreshProgress() {
        final boolean startWhenReady;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            // The menu isn't ready yet, so start the progress once it is:
            startWhenReady = true;
        }
        refreshSpinning = startWhenReady;
    }

    /**
     * Collapses the spinner if the item exists, and always drops any remembered start request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Looks up the seek bar again on each call because onStop clears it. When the service is
     * playing this activity's list, it enables seeking, sets the maximum to the track duration,
     * fills the times and title, installs the seek listener and starts the one-second updater.
     * Otherwise it disables the bar, resets both times to 0:00, shows "no track", stops blinking
     * and redraws the rows.
     */
    private void updatePlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playbackService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (playbackService.hasTrack()) {
                    seekBar.setMax(playbackService.getDuration());
                    // The service's now-playing text replaces the title only when no real title is
                    // shown yet, so a title or error message set by a broadcast survives a
                    // refresh.
                    if (trackTitleView == null || trackTitleText == null
                            || trackTitleText.equals(getString(R.string.no_track))) {
                        setTrackTitle(playbackService.getNowPlayingText());
                    }
                    final int pos = playbackService.getPosition();
                    final String positionString;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        positionString = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        positionString = "0:00";
                    }
                    setCurrentTime(positionString);
                    final int duration = playbackService.getDuration();
                    // A duration of -1 means unknown and is shown as 0:00, the same convention the
                    // position uses above.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // While playing, use the seek bar to periodically query the service for the playback position:
                    if (playbackService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Progress changes made in code by the updater also reach this callback,
                        // but with fromUser false; that check keeps them from being sent back to
                        // the service as seeks.
                        if (fromUser && playbackService != null) {
                            if (isPlaylistActive()) {
                                // The progress is in milliseconds:
                                playbackService.seekTo(progress);
                            }
                            // The label follows the thumb even when another list is playing,
                            // although no seek is sent in that case.
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                // The early return leaves the reset below to run only when there is no service or
                // a different list is active.
                updatePlayPauseButtons(playbackService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Redraws the rows so that none still shows the state of an active list.
            final RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist instead of the
     * intent, and only the file name Audio594628_playlist.json travels as an extra. Completion is
     * reported by the PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent(
                "com.mivorio.dev897117.app1034306.Audio594628.PlaylistManager.action.SAVE",
                null,
                this,
                Audio594628_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594628_playlist.json");
        // Set before startService so the list is already in place when the SAVE request is
        // handled.
        Audio594628_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Does nothing until the time label has been looked up, because the blinker only toggles that
     * view.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds "title (album, artist, year)" with missing parts left out, adds the URI after a space
     * for remote items, and uses the bare URI when there is no title. For example, title "Song",
     * no album, artist "Band" and year "1999" gives "Song (Band, 1999)". The result always goes
     * through the listening_to format string, even when the description stays empty.
     */
    private String getShareText(AudioItem trackItem) {
        String trackDescription = "";
        if (trackItem != null) {
            String trackTitle = trackItem.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                // Append the album title, artist and year when they exist:
                final String albumTitle = trackItem.album;
                final String artist = trackItem.artist;
                final String year = trackItem.year;
                final boolean hasAlbum = (albumTitle != null) && (albumTitle.length() > 0);
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += albumTitle;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                // Remote items carry their URI so that the recipient can open the stream itself.
                if (trackItem.isRemote()) {
                    trackDescription = ((trackTitle.length() > 0) ? trackTitle + " " : trackTitle) + trackItem.uri;
                } else {
                    trackDescription = trackTitle;
                }
            } else {
                // The track title is null or empty, so just use the file's path:
                final String trackPath = trackItem.uri;
                if (trackPath != null && trackPath.length() > 0) {
                    trackDescription = trackItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Asks the manager to LOAD the saved JSON list, passing maxAgeMillis as MAX_AGE_MILLISECS;
     * callers pass 86400000 (24 hours) or 0. The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent(
                "com.mivorio.dev897117.app1034306.Audio594628.PlaylistManager.action.LOAD",
                null,
                this,
                Audio594628_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594628_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Turns fetched data into the strings onPrepareDialog shows. Stream data sets the title and
     * the listener block, file tags set artist, album and year, and the description always comes
     * from the item itself.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo, TrackInfo tags) {
        final String shoutcast;
        // Comparing by identity with TrackInfo2.empty() treats that shared empty instance as no
        // data; showTrackInfo receives it for skipped or failed fetches.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            final String lineSep = System.getProperty("line.separator");
            // For example, item title "Radio" with current song "Tune" gives "Radio", two line
            // separators, then "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ?
                    item.title + lineSep + lineSep + trackInfo.getSongTitle() :
                    item.title;
            // Builds five lines: online or offline (online when status is non-zero), current
            // and unique listeners, peak, max and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(trackInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSep)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(lineSep)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.peakListeners))).append(lineSep)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners))).append(lineSep)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year come from the file's tags. For a stream they are emptied, so
        // onPrepareDialog hides those sections.
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task references first, so a later cancel or onDestroy does not act on a finished
     * fetch. The dialog swap is then posted to mainHandler so it runs on that handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo, final TrackInfo tags) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so onCreateDialog builds
                    // it fresh for the next fetch; the info dialog is filled before showDialog so
                    // that onPrepareDialog reads the new fields.
                    removeDialog(3);
                    fillTrackInfo(item, trackInfo, tags);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only recolours the current drawable with the primary colour. Every other mode also
     * restores the shuffle drawable and uses the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, reshuffling on
     * SHUFFLE. It then persists the mode under PLAYLIST_MODE and shows the status toast if one is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playlistFromService = null;
        if (playbackService != null) {
            playlistFromService = playbackService.getPlaylist();
        }
        if (playlistFromService != null) {
            playlistFromService.shuffleMode = shuffleMode;
            // The service's copy is reshuffled only when its order differs from the local list, or
            // there is no local list. When both refer to the same instance, the single shuffle
            // above already applies and is not repeated.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist == null) ? true : !playlistFromService.hasSameOrder(playlist))) {
                playlistFromService.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Save the playlist mode to shared preferences:
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes to disk before returning, so the saved mode that getShuffleMode
                // reads next is already stored.
                editor.commit();
            }
        }

        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with the primary
     * colour, while OFF and any other value end with the secondary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat goes to the service through setRepeatMode and is set on the local list. Shuffle, by
     * contrast, edits the service's playlist object directly. The mode is persisted under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if (playbackService != null) {
            playbackService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Save the repeat mode to shared preferences:
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument;
     * cancelListener covers back-press or outside-touch dismissal, which never reaches the click
     * listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * At most one of the play and pause buttons is visible; the views are cached in fields after
     * the first lookup.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Only show the pause button when this activity's playlist is the one being played:
        playing = playing && isPlaylistActive();

        // Looked up lazily because applyIconColors and onCreate may find the buttons before or
        // after the controls stub is inflated.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null or empty name, or an unbound cache service, counts as missing. Otherwise the service
     * maps the name to a path, which is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Returns false for a null URI, so a stream with no URI goes straight to showing empty info.
     */
    private boolean differsFromLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Runs once write-settings access is settled. Without storage permission it either shows a
     * rationale first or asks directly, using the type code as the request code so
     * onRequestPermissionsResult knows which sound to set. With the permission already held, it
     * sets the sound at once and clears the pending state.
     */
    private void requestStoragePermission(int permissionType, int index) {
        // Save the request details so they're available if needed:
        pendingPermissionType = permissionType;
        pendingPermissionTrack = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when the button is
                                // clicked, so it still holds the type saved above unless another
                                // request has replaced it.
                                ActivityCompat.requestPermissions(Audio594628.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear the pending permission details if the user declines:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Clear the pending permission details if the user declines:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
                return;
            }
            // Request codes 1, 2 and 3 match the cases in onRequestPermissionsResult, which reads
            // the track from pendingPermissionTrack.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
            return;
        }
        // Attempt to complete the pending operation.
        switch (permissionType) {
        // The type codes map 1 to ringtone, 2 to notification and 3 to alarm, the same numbers
        // used as context-menu group ids; any other code sets nothing.
        case 1:
            setAsSound(index, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setAsSound(index, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        // Cleared only on this direct path; when a request is sent, the fields survive until the
        // permission result arrives.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Called after a freshly loaded or expanded list has replaced the field. If the service's list
     * neither matches the field nor is the same playlist, the service is left alone. Otherwise the
     * new list takes the service's current track and playback state and is installed in the
     * service. A service with no playlist simply receives the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (playbackService != null && newPlaylist != null) {
            final Playlist servicePlaylist = playbackService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // Callers have already stored the new list in the field, so this match is checked
                // against the new list as well.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track within the new playlist:
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item at that index is the one
                    // the service reports as current. Otherwise the current item is looked up in
                    // the new list with indexOf, then by URI; with no current item the index
                    // becomes -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), playbackService.getCurrentItem())) {
                        final AudioItem currentItem = playbackService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found, -1, leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, which saveListPosition later
                // stores under playerState.
                newPlaylist.playbackState = playbackService.getState();
            }
            // Also reached when the service had no playlist, so the newly loaded list becomes the
            // one the service holds.
            playbackService.setPlaylist(newPlaylist);
            playbackService.resumePosition = 0;
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the single shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(String status) {
        if ((status != null) && (status.length() > 0)) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(status);
                toast.show();
            }
        }
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50;
     * onActivityResult then continues through requestStoragePermission if access was granted.
     */
    private void requestWriteSettingsPermission(int permissionType, int index) {
        // Save the request details so they're available if needed:
        pendingPermissionType = permissionType;
        pendingPermissionTrack = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev897117.app1034306"));
                        startActivityForResult(settingsIntent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Clear the pending permission details if the user declines:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        return;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Clear the pending permission details if the user declines:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    /**
     * Caches the label after the first successful lookup; before the controls exist the text is
     * dropped.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(timeString);
    }

    /**
     * -1 means the primary colour comes from the toolbar theme's primary text colour; any other
     * value is used as it is. Transport controls and time labels get the primary colour, and the
     * shuffle and repeat indicators get the secondary one until their update methods recolour them
     * by mode.
     */
    private void applyIconColors(int iconColor) {
        if (iconColor == -1) {
            final int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            primaryIconColor = iconColor;
        }
        // The secondary colour equals the primary unless a toolbar theme exists, in which case it
        // is derived from that theme and the primary colour.
        secondaryIconColor = primaryIconColor;
        final int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), primaryIconColor);
        }

        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        final TextView nowPlayingView = (TextView) findViewById(R.id.track_title);
        if (nowPlayingView != null) nowPlayingView.setTextColor(primaryIconColor);
        final TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) timeView.setTextColor(primaryIconColor);
        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) nextButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        final TextView durationView = (TextView) findViewById(R.id.time_total);
        if (durationView != null) durationView.setTextColor(primaryIconColor);
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and
     * for ringtones a phone radio. Each failure shows its own long toast. On success
     * SetRingtoneService receives the item, folder and type, and reports back through broadcasts
     * to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int toneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(index)) {
                    trackItem = playlist.getItem(index);
                }
                if (trackItem != null) {
                    // Don't set a live stream as a ringtone etc.
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(toneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && (toneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The playlist folder goes along with the item so the service can find the
                    // track's file.
                    final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_ITEM", trackItem);
                    ringtoneIntent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_TYPE", toneType);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(toneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Caches the label after the first lookup; the blinker and stopBlinking use the same field.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeString);
    }

    /**
     * Marks the position current, then asks the service to play that index. Nothing else happens
     * when the adapter yields no item or no service is held. If the connection was lost, the play
     * intent is also used to bind again; otherwise the controls refresh at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        final AudioItem item = (adapter == null) ? null : (AudioItem) adapter.getItem(position);
        // Reached only with a service held, so the setPlaylist call and the intent's target are
        // always available here.
        if (item != null && playbackService != null) {
            playbackService.setPlaylist(playlist);
            playbackService.resumePosition = 0;
            playbackService.setAutoResume(false);

            final Intent playIntent = new Intent(playbackService.getPlayAction(), null, this, playbackService.getClass());
            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the cached title view makes the next updatePlaybackControls take the
            // service's now-playing text as the title.
            trackTitleView = null;

            // Binding with the same intent recreates the connection; onServiceConnected then
            // refreshes the controls instead of this method.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackControls();
        }
    }

    /**
     * Keeps the text even when the view is missing, so a later refresh or saved state still sees
     * it.
     */
    private void setTrackTitle(String trackTitle) {
        trackTitleText = trackTitle;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(trackTitle);
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        default:
            // Any type other than the three RingtoneManager types used here throws.
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Gives the manager a playlist built with the id, modes and owner class but no tracks from
     * here, then starts EXPAND with the resource arrays for files, titles, descriptions and types.
     * The manager saves the result and answers with PLAYLIST_EXPANDED or ERROR, both of which stop
     * the spinner.
     */
    private void expandPlaylist() {
        // Restart the playlist expander.
        final Intent expanderIntent = new Intent(
                "com.mivorio.dev897117.app1034306.Audio594628.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio594628_PlaylistManager.class);
        // The id matches the one onCreate gives a directly built list, so both routes produce the
        // same playlist for isSamePlaylist checks.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio594628/playlist_17";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Published before startService so the expander finds the shell when the request arrives.
        Audio594628_PlaylistManager.setCurrentPlaylist(builder.build());
        expanderIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio594628_track_files);
        expanderIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio594628_track_titles);
        expanderIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio594628_track_descriptions);
        expanderIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio594628_track_types);
        expanderIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME",
                "Audio594628_playlist.json");
        // Saving is requested here, which is why the EXPANDED handler does not call savePlaylist
        // itself.
        expanderIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);

        // Show a "working" progress spinner in the options menu until the playlist expander is done:
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use or hands the new list to the existing one, restores the
     * saved scroll position, then handles any pending auto-play. Without a list view it does
     * nothing, auto-play included.
     */
    private void populateTrackList() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            // This activity is passed as the context, the row-click listener and the context-menu
            // listener.
            trackList.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio594628));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restored after the adapter has the list, so the saved row exists to scroll to.
        restoreListPosition();

        // Auto-play a pending track when the service is idle or paused on another playlist:
        if (playlist != null && playbackService != null) {
            // Auto-play only interrupts a service that is stopped, or paused on a different list.
            // If this same list is paused, or anything is playing, the request is dropped. For
            // example, autoPlayTrack 3 with another list playing plays nothing and clears the
            // request.
            if (autoPlayTrack >= 0) {
                final boolean playlistMatchesService = playlist.isSamePlaylist(playbackService.getPlaylist());
                if (playbackService.isStopped() ||
                        (playbackService.isPaused() && !playlistMatchesService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no request at all, return early and leave the flags untouched.
                if (!autoPlayPending) {
                    return;
                }
                final boolean playlistMatchesService = playlist.isSamePlaylist(playbackService.getPlaylist());
                if (playbackService.isStopped() ||
                        (playbackService.isPaused() && !playlistMatchesService)) {
                    playTrack(0);
                }
            }
            // Cleared whether or not anything played, so a later list change cannot trigger the
            // auto-play again.
            autoPlayPending = false;
        }
    }

    /**
     * Used on Stopped, where the bar may not have been looked up yet, so it is found here if
     * needed.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE. Unlike getPreferences, which
     * holds the list position, its name is not tied to this activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev897117.app1034306.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order: saved preference, then the playlist, then the service, then OFF. getSavedRepeatMode
     * returns OFF when nothing is stored, so the later fallbacks are reached only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        return (repeatMode == null) ?
                (playlist != null) ? playlist.repeatMode :
                        (playbackService == null) ? Playlist.RepeatMode.OFF :
                                playbackService.getRepeatMode() : repeatMode;
    }

    /**
     * Same order as for repeat: saved preference, playlist, service, then SEQUENTIAL; the stored
     * default makes the fallbacks matter only for a null preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final Playlist.ShuffleMode playlistMode = getSavedShuffleMode();
        return (playlistMode == null) ?
                (playlist != null) ? playlist.shuffleMode :
                        (playbackService == null) ? Playlist.ShuffleMode.SEQUENTIAL :
                                playbackService.getShuffleMode() : playlistMode;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = getAudioPreferences();
        return (prefs == null) ? null : Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = getAudioPreferences();
        return (prefs == null) ? null : Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * With nothing saved the index is 0, which scrolls to the top.
     */
    private void restoreListPosition() {
        final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            final int index = settings.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
     * stored as 0. Called from onPause and before a refresh, so the list reopens at the same row.
     */
    private void saveListPosition() {
        if (trackLayoutManager != null) {
            int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Stores the playback state and current index only when a playlist exists;
                        // the list position is stored regardless.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Both indicators follow the resolved modes, saved preferences first, so they stay consistent
     * with onPrepareOptionsMenu.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The central test of whether the service holds this activity's list. Broadcasts are ignored
     * and prev/next stay local whenever it is false.
     */
    private boolean isPlaylistActive() {
        return playbackService != null && playlist != null && playlist.isSamePlaylist(playbackService.getPlaylist());
    }

    /**
     * Before API 23 write-settings access is granted at install, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts as
     * having no phone.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only mounts count as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A themeColor of -1 leaves the controls background alone. The second colour is always passed
     * on to applyIconColors, where -1 means the colour comes from the theme.
     */
    @Override
    protected final void applyColors(int themeColor, int accentColor) {
        if (themeColor != -1) {
            this.accentColor = themeColor;

            // Change the background of the music controls:
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(this.accentColor);
        }

        applyIconColors(accentColor);
    }

    /**
     * Each entry stores the row position as its item id and the action as its group id (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes. An invalid
     * position produces an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) return;

        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio, matching the refusal in setAsSound.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (contextShareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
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
     * Plays the tapped row and logs a Play event.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION for a row being removed, are
        // ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getString(R.string.Audio594628_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio594628");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio594628_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown only when the shared policy allows key "none" for this activity.
        return adSettings.isAllowed(this, "none");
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
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access was granted, the stored type and track continue to the storage step; otherwise they
     * are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {    // WRITE_SETTINGS
            if (canWriteSettings()) {
                // Attempt to complete the pending operation.
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play restarts the service on this list; prev and next go to the service only while this list
     * is active. Shuffle toggles between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF, each with a status toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (playbackService != null) {
                    // The service gets this list first, so that the index in the intent refers to
                    // it.
                    playbackService.setPlaylist(playlist);
                    playbackService.resumePosition = 0;

                    final Intent playIntent = new Intent(playbackService.getPlayAction(), null, this, playbackService.getClass());
                    // Starts from the list's current index, or 0 without a list; PLAYER_TYPE 0 is
                    // the same value onStart uses when binding.
                    playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getString(R.string.Audio594628_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio594628");
                }
            } else if (viewId == R.id.pause) {
                if (playbackService != null) {
                    startService(new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (playbackService != null) {
                    startService(new Intent(playbackService.getStopAction(), null, this, playbackService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistActive()) {
                    // This playlist is playing, so ask the service to move to the previous track:
                    startService(new Intent(playbackService.getPreviousAction(), null, this, playbackService.getClass()));
                } else if (playlist != null) {
                    // While another list plays, only the local highlight moves, so the next Play
                    // starts from the new index.
                    playlist.previous();
                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    // This playlist is playing, so ask the service to move to the next track:
                    startService(new Intent(playbackService.getNextAction(), null, this, playbackService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Reads the resolved mode, so the toggle works from the saved preference even
                // before a playlist exists.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Any mode outside the three known ones is left unchanged.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position set in onCreateItemContextMenu, and the group id
        // selects the action. An id of -1 is passed to the superclass.
        final int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // Groups 1 to 3 first secure write-settings access, then storage access, before
            // setAsSound runs; the group number doubles as the permission type.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (contextShareEnabled) {
                    Intent contextIntent = null;
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            String trackDescription = getShareText(trackItem);
                            // An empty share text falls back to the generic track name.
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to, TrackNames.getName(this, currentTrackIndex));
                            }
                            contextIntent = new Intent(Intent.ACTION_SEND);
                            contextIntent.setType("text/plain");
                            contextIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (contextIntent != null) {
                        startActivity(contextIntent);
                    }
                }
                break;
            case 6:
                // Show the track info dialog for the selected item:
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        // Showing the progress dialog triggers onPrepareDialog with id 3, which
                        // starts the fetch for this item.
                        pendingTrackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Play the selected track from the cache, downloading it first if needed:
                if (playlist != null) {
                    final AudioItem selectedTrack = playlist.getItem(index);
                    if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream()) {
                        // Fresh request codes keep the play and load PendingIntents from replacing
                        // each other or earlier ones, since PendingIntents with equal intents and
                        // equal request codes are shared.
                        final int requestCode = IdGenerator.next();
                        final String title = selectedTrack.title;
                        final Intent playIntent = new Intent("com.mivorio.dev897117.app1034306.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio594628_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TITLE", title);
                        }
                        // Besides the playlist id and manager prefix, the service gets a
                        // PendingIntent that reloads the saved playlist file.
                        final Intent loadIntent = Audio594628_PlaylistManager.createLoadIntent(this, "Audio594628_playlist.json");
                        playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise AudioCacheService is started with the same URI and the
                            // autoplay intent.
                            if (cacheService != null) {
                                cacheService.download(selectedTrack.uri, false, true, pendingPlayIntent);
                            } else {
                                final Intent cacheIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", selectedTrack.uri);
                                cacheIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getString(R.string.Audio594628_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio594628");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the selected track to the cache:
                if (playlist != null) {
                    final AudioItem selectedTrack = playlist.getItem(index);
                    if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream()) {
                        if (cacheService == null) {
                            final Intent cacheIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", selectedTrack.uri);
                            cacheIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.downloadFile(selectedTrack.uri);
                        }
                    }
                }
                break;
            case 13:
                // Only a bound cache service is asked to cancel; with no binding nothing is sent.
                if (playlist != null && cacheService != null) {
                    final AudioItem selectedTrack = playlist.getItem(index);
                    if (selectedTrack != null) {
                        cacheService.cancelDownload(selectedTrack.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row and log a Play event.
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getString(R.string.Audio594628_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio594628");
                break;
            case 16:
                // Pause (16) and stop (17) act only when the row is the current track of this list
                // in the service; both clear the resume position first.
                if (playbackService != null && playlist != null
                        && playlist.isSamePlaylist(playbackService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    playbackService.resumePosition = 0;
                    playbackService.setAutoResume(false);
                    startService(new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass()));
                }
                break;
            case 17:
                if (playbackService != null && playlist != null
                        && playlist.isSamePlaylist(playbackService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    playbackService.resumePosition = 0;
                    playbackService.setAutoResume(false);
                    startService(new Intent(playbackService.getStopAction(), null, this, playbackService.getClass()));
                }
                break;
            case 18:
                // Rewind the selected track:
                if (playbackService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track of the active list, the service seeks to 0 and the
                    // cached progress is zeroed. For any other row only the cached progress is
                    // reset, and only when the cache service is bound.
                    if (playlist.isSamePlaylist(playbackService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        playbackService.resumePosition = 0;
                        playbackService.setAutoResume(false);
                        playbackService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Request deletion from the cache:
                if (playlist != null) {
                    final AudioItem selectedTrack = playlist.getItem(index);
                    if (selectedTrack != null) {
                        if (cacheService == null) {
                            final Intent cacheIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", selectedTrack.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.deleteItem(selectedTrack.uri);
                        }
                    }
                }
                break;
            // Unknown groups let the superclass decide. Every handled group returns true, even
            // when a guard skipped the action.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls and the list, restores track-info and menu state from a saved bundle,
     * reads AutoPlayTrack on a fresh start, and then gets the list. A non-expandable list is built
     * from resources, an expandable one is loaded from its saved file, and if the manager is
     * already busy its broadcast will deliver the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio594628_activity_title);
        // The controls live in a ViewStub that is inflated here, before the buttons inside it are
        // looked up.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps its own id from the music_controls layout
            // instead of taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The RecyclerView is required: it is used unchecked here and in later adapter lookups.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        // True when track info was being shown or fetched before the activity was recreated:
        boolean trackInfoActive;
        if (savedInstanceState != null) {
            // Starts from the saved dialog flag and becomes true as well when a fetch was in
            // progress.
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A fetch interrupted by recreation keeps its item, which counts as active track info.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            trackTitleText = savedInstanceState.getString("StatusText");
            // Restores the title text before the service binds, so the label is not blank
            // meanwhile.
            if (trackTitleText != null) setTrackTitle(trackTitleText);

            // Restores the spinner request and refresh action so that the rebuilt menu matches the
            // earlier one.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        final Intent intent = getIntent();
        // Extras are read only on a first start; after recreation the request has already been
        // handled or dropped.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only the explicit autoPlayTrack can trigger playback from a launch.
        autoPlayPending = false;

        // When the manager is already loading or expanding, its broadcast will deliver the list,
        // so nothing is started here.
        if (!Audio594628_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio594628_track_types,
                    R.array.Audio594628_track_files);
            if (playlistExpandable) {
                // Show the refresh action so the user can force a manual refresh:
                needRefreshAction = true;
                // With track info shown or pending, the age limit passed is 0 instead of 86400000
                // (24 hours).
                loadPlaylist((!showingTrackInfo && !trackInfoActive) ? 86400000L : 0L);
            } else {
                // Uses the same playlist id as expandPlaylist, so both routes produce the same
                // list identity.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio594628/playlist_17";
                final Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
                        R.array.Audio594628_track_files,
                        R.array.Audio594628_track_titles,
                        R.array.Audio594628_track_descriptions,
                        R.array.Audio594628_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                // A non-expandable list is built synchronously, so it appears without waiting for
                // any broadcast.
                playlist = trackBuilder.build();
                populateTrackList();
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation both come from the
            // bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio594628_track_types,
                        R.array.Audio594628_track_files);
            }
            // Show a "working" progress spinner in the options menu until the playlist expander is done.
            if (Audio594628_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume buttons control the media volume:
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read from the default display of the window manager.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes the icon colours come from the toolbar theme until applyColors supplies a
        // colour.
        applyIconColors(-1);
    }

    /**
     * Managed dialogs. Id 2 is the info dialog, whose view is kept in trackInfoView for
     * onPrepareDialog. Id 3 is an indeterminate progress dialog; cancelling it stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
        case 2:
            // Show the item info in a dialog box.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // Both OK and cancel only clear showingTrackInfo, which keeps the saved state from
            // reopening the dialog.
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case 3:
            // Its cancel also removes the dialog, so the next fetch gets a newly built one.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Without a running task, cancelling only dismisses the dialog and leaves the
                    // pending item as it is.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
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

    /**
     * The share item is forced into the bar or removed. The refresh item is kept only for
     * expandable lists, and a spinner request that arrived before the menu existed is replayed
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced to always show with its share icon, or removed when sharing is
        // switched off.
        if (shareMenuEnabled) {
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

        // refreshItem must be set before showRefreshProgress is called, or the request would only
        // be remembered again.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancelling the fetch and clearing the item keeps a late result from opening dialogs on an
     * activity that is going away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        playbackService = null;
        super.onDestroy();
    }

    /**
     * Returns true for the items it handles; anything left unhandled goes to the superclass.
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
            // Save the current list scroll position to the shared preferences.
            saveListPosition();

            // Start, or restart, the playlist expander.
            expandPlaylist();

            getAnalyticsEventName();
            getString(R.string.Audio594628_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio594628");
            handled = true;
            break;

        // The repeat items act only with a playlist and show no toast.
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

        // While the service has a track, the text comes from its now-playing text plus the URI of
        // a remote item. Otherwise it comes from the highlighted track through getShareText, and
        // the generic track name is the last resort.
        case R.id.share:
            String trackDescription = "";
            // The "no track" string is never shared as a title.
            if (playbackService != null && playbackService.hasTrack()) {
                final String trackTitle = playbackService.getNowPlayingText();
                if ((trackTitle != null) && (trackTitle.length() > 0) &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    trackDescription = getString(R.string.listening_to, trackTitle);
                }
                final AudioItem currentItem = playbackService.getCurrentItem();
                if ((currentItem != null) && currentItem.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription = trackDescription + " ";
                    }
                    trackDescription = trackDescription + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Use the currently-highlighted track's info:
                trackDescription = getShareText(playlist.getCurrentItem());
            }
            // Shares plain text through the system chooser for ACTION_SEND.
            final String shareText = trackDescription.length() == 0
                    ? getString(R.string.listening_to, TrackNames.getName(this, currentTrackIndex))
                    : trackDescription;
            final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sharingIntent);
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        // Stop is sent only to a held service but is always reported as handled.
        case R.id.stop:
            if (playbackService != null) {
                startService(new Intent(playbackService.getStopAction(), null, this, playbackService.getClass()));
            }
            handled = true;
            break;

        default:
            break;
        }
        // Unhandled items, including the shuffle items that leave handled false, also reach the
        // superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position on every pause, so onCreate and populateTrackList can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For id 2 it fills the sections from the trackInfo
     * fields, hiding empty ones. For id 3 it starts the fetch that matches the pending item:
     * StreamInfoTask for live streams, AssetInfoTask for assets, MetadataLoader otherwise; each
     * ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Returns when the info is no longer meant to be shown or the view was never created.
            if (!showingTrackInfo || (trackInfoView == null)) return;
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // An empty title falls back to the track_has_no_title string.
                titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Show the artist information if there is any.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistView != null) artistView.setVisibility(View.GONE);
            }

            // Show the album information if there is any.
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumView != null) albumView.setVisibility(View.GONE);
            }

            // Show the year information if there is any.
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearView != null) yearView.setVisibility(View.GONE);
            }

            // Show stream status properties if there are any.
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
            }

            // Show the description if there is any.
            View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView trackInfoDescriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (trackInfoDescriptionHeading != null) trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                if (trackInfoDescriptionLine != null) trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                if (trackInfoDescriptionView != null) {
                    trackInfoDescriptionView.setText(trackInfoDescription);
                    trackInfoDescriptionView.setVisibility(View.VISIBLE);

                    // Restore the scroll position once the layout has been updated:
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll happens after the new description has been laid
                        // out; until then the ScrollView cannot reach the saved offset.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (trackInfoDescriptionHeading != null) trackInfoDescriptionHeading.setVisibility(View.GONE);
                if (trackInfoDescriptionLine != null) trackInfoDescriptionLine.setVisibility(View.GONE);
                if (trackInfoDescriptionView != null) trackInfoDescriptionView.setVisibility(View.GONE);
            }
        } else if (id == 3) {
            // With no pending item, the progress dialog is removed again.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // This is a stream.
                    if (differsFromLastBadHtml(item.uri)) {
                        // Re-stored because showTrackInfo clears it when the fetch finishes.
                        pendingTrackInfoItem = item;
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.ItemListener() {
                            @Override
                            public void onLoaded(TrackInfo2 trackInfo) {
                                showTrackInfo(item, trackInfo, null);
                            }
                        });
                        // Kept in the field so the dialog's cancel handler can stop it.
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                        return;
                    }
                    // Known-bad stream URIs show empty info directly, with no network fetch.
                    showTrackInfo(item, TrackInfo2.empty(), null);
                    return;
                }
                pendingTrackInfoItem = item;
                final TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        showTrackInfo(item, null, trackInfo);
                    }
                };
                // Assets are opened through the asset manager, relative to the playlist folder.
                // Every other item goes to MetadataLoader with its URI.
                if (item.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        final String fileName = item.uri;
                        // With no playlist, the default folder "Audio594628" is used.
                        final String folder = playlist != null ? playlist.folder : "Audio594628";
                        // For example, folder "Audio594628" and uri "a.mp3" open
                        // "Audio594628/a.mp3"; a null or empty folder opens the uri on its own.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, empty info is posted, so the progress
                        // dialog is still replaced rather than left up.
                        e.printStackTrace();
                        // Remove the saved task because it did not actually begin processing.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackInfo2.empty(), null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any item that is neither a stream nor an asset is read by MetadataLoader from
                // its URI.
                final MetadataLoader fileInfoTask = new MetadataLoader(listener);
                trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[] { item.uri });
                return;
            }
            // Posted so the removal happens after the current preparation has finished.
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
     * Checks the submenu entries that match the resolved shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                final MenuItem menuItem = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts from the OFF entry, so any mode other than the two named ones shows as
                // off.
                int index = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        index = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        index = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem repeatItemChild = repeatSubmenu.findItem(index);
                if (repeatItemChild != null) {
                    repeatItemChild.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the permission types from requestStoragePermission. A grant sets the
     * pending track as that sound; a denial or an empty result from an interrupted request sets
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
        case 1:     // WRITE_EXTERNAL_STORAGE for setting selected song as ringtone
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:     // WRITE_EXTERNAL_STORAGE for setting notification sound
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:     // WRITE_EXTERNAL_STORAGE for setting alarm sound
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Pending state is cleared for every code, including those passed to the superclass.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * For expandable lists, the manager's stored status decides: EXPANDED runs the expansion
     * again, and SAVED reloads with an age limit of 86400000 ms (24 hours). Any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh an expandable playlist according to its current status:
        if (playlistExpandable) {
            // Ads are refreshed only on this path, for expandable lists.
            AdManager.refresh();
            // The status is read from the manager's own stored record.
            final PlaylistStatus status = Audio594628_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * Records that an instance is being retained; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys used here match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is captured only while the info dialog is showing; otherwise the
        // last stored offset is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", trackTitleText);
    }

    /**
     * Binds with a START intent and BIND_AUTO_CREATE, so the service is created if needed, and the
     * playlist wiring follows in onServiceConnected. Receivers are registered only when absent,
     * matching their removal in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        // Get the podcast player type:
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Both flags together keep a visible-again activity from stacking a second bind on top of
        // one already made or in flight.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent playIntent = new Intent("com.mivorio.dev897117.app1034306.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (playbackReceiver == null) {
            final IntentFilter playbackFilter = new IntentFilter("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playbackReceiver = new AudioServiceReceiver();
            if (playbackReceiver != null) {
                broadcastManager.registerReceiver(playbackReceiver, playbackFilter);
            }
        }
        
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        
        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev897117.app1034306.Audio594628.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev897117.app1034306.Audio594628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev897117.app1034306.Audio594628.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev897117.app1034306.Audio594628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev897117.app1034306.Audio594628.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Refreshes from whatever service reference is held; onServiceConnected refreshes again
        // once binding completes.
        updatePlaybackControls();
    }

    /**
     * Saves expandable lists, cancels the cache sync, unbinds, unregisters all three receivers and
     * drops cached views, so that onStart can set everything up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so as not to start a save that
        // overlaps one already under way.
        if (playlistExpandable && !Audio594628_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (playbackReceiver != null) {
            broadcastManager.unregisterReceiver(playbackReceiver);
            playbackReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up afresh.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        stopBlinking();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED install the manager's current playlist
     * with the resolved modes, reconcile it with the service and refresh the list. NOT_LOADED
     * starts an expansion, and an ERROR whose status is ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev897117.app1034306.Audio594628.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so isSamePlaylist still compares
                // against the old list. A service with no playlist counts as playing this list, so
                // it receives the loaded one.
                final boolean currentPlaylistPlaying = playbackService == null ? false :
                        playbackService.getPlaylist() == null ? true :
                        playbackService.getPlaylist().isSamePlaylist(playlist);
                // The modes are resolved before the field is replaced, so the saved preferences
                // win over the loaded list.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio594628_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The modes read above override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before populateTrackList, so any pending auto-play sees the service
                    // already holding the right list.
                    syncServicePlaylist(playlist);
                    populateTrackList();
                    updateModeIndicators();

                    // Save the playlist now so it's available to the service without passing the whole playlist in the intent:
                    savePlaylist();
                    // True also when the service had no list, so the newly loaded list becomes the
                    // one the service holds.
                    if (currentPlaylistPlaying) {
                        playbackService.setPlaylist(playlist);
                        playbackService.resumePosition = 0;
                    }
                    updatePlaybackControls();
                    // Blinking resumes when the reloaded list is the one paused in the service.
                    if (playbackService != null && isPlaylistActive()
                            && playbackService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev897117.app1034306.Audio594628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist when no saved playlist exists:
                expandPlaylist();
            } else if ("com.mivorio.dev897117.app1034306.Audio594628.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as for a loaded list, but without saving, because the
                // expansion was started with SAVE_AFTER_EXPANDING.
                final boolean currentPlaylistPlaying = playbackService == null ? false :
                        playbackService.getPlaylist() == null ? true :
                        playbackService.getPlaylist().isSamePlaylist(playlist);
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expanderPlaylist = Audio594628_PlaylistManager.getCurrentPlaylist();
                if (expanderPlaylist != null) {
                    playlist = expanderPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    populateTrackList();
                    updateModeIndicators();
                    if (currentPlaylistPlaying) {
                        playbackService.setPlaylist(playlist);
                        playbackService.resumePosition = 0;
                    }
                }

                // Stop the "working" progress spinner in the options menu after the playlist expander is done:
                hideRefreshProgress();
            } else if ("com.mivorio.dev897117.app1034306.Audio594628.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev897117.app1034306.Audio594628.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Statuses other than ERROR_EXPANDING, and errors with no status, change nothing.
                final String statusName = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the name is not a PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts in the controls, but only while the service holds this activity's
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Ignore the broadcast when the playing item is not from this list.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name an AudioService.PlaybackState; valueOf throws on null
                // or unknown names.
                final String extraState = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.STATE");
                intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                // Preparing and Playing show pause, Paused starts blinking, and Stopped resets the
                // seek bar and title.
                switch (AudioService.PlaybackState.valueOf(extraState)) {
                case Preparing:
                    if (playbackService != null) {
                        setTrackTitle(playbackService.getNowPlayingText());
                    }
                    // Preparing already shows the pause button, before playback actually starts.
                    updatePlayPauseButtons(true);
                    stopBlinking();

                    // Reset the seek position so the previous track's position isn't shown:
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    // Also looks up the seek bar if it is not cached yet.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // A real title is blanked rather than replaced with "no track"; an existing
                    // "no track" title stays.
                    if (trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    // updatePlaybackControls restarts the one-second updater, which stops by
                    // itself once playback ends.
                    updatePlaybackControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                // Every state change redraws the rows so their highlights follow the service.
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED".equals(action)) {
                // Jumps the bar and the label to the position the service reports.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String extraNowPlayingText = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.NOW_PLAYING_TEXT");
                String textToShow;
                // An empty or missing text shows "no track".
                if ((extraNowPlayingText == null) || (extraNowPlayingText.length() == 0)) {
                    textToShow = getString(R.string.no_track);
                } else {
                    textToShow = extraNowPlayingText;
                    // While stopped, a new non-empty text blanks a real title instead of showing
                    // it; a "no track" title is replaced normally.
                    if (playbackService != null && playbackService.getState() == AudioService.PlaybackState.Stopped &&
                            trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track))) {
                        textToShow = "";
                    }
                }
                setTrackTitle(textToShow);
            } else if ("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev897117.app1034306.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a broadcast without a message changes
                // nothing.
                final String message = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache entries of all playlist items with the cache preferences and the
     * playback state in the background. It returns whether anything changed, so onPostExecute can
     * redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The loop reads the playlist and both services through this reference to the activity.
         */
        Audio594628 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            // Both the playlist and the cache service are needed; without them the result is false
            // and no rows are redrawn.
            if (owner.playlist != null && owner.cacheService != null) {
                // Keeping files decides whether downloaded items stay pinned; auto-download
                // decides whether queued items start downloading.
                final boolean saveCacheFiles = CachePreferences.isCacheEnabled();
                final boolean autoDownloadTracks = CachePreferences.isAutoDownloadEnabled();
                if (owner.playbackService != null) {
                    // Synchronize the cache with the playlist and service playback status:
                    final boolean cachedPlaylistIsPlaying = owner.playlist.isSamePlaylist(owner.playbackService.getPlaylist());
                    // AudioItem.empty() stands for no current track, so isSameItem is false for
                    // every row when another list is playing.
                    final AudioItem currentTrack = cachedPlaylistIsPlaying ? owner.playbackService.getCurrentItem() : AudioItem.empty();
                    final int count = owner.playlist.size();
                    for (int i=0; i<count && !isCancelled(); ++i) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String fromUri = item.uri;
                            // Decides whether this row should be marked playing or paused below.
                            final boolean isLastTrackPlayed = item.isSameItem(currentTrack);
                            if (owner.cacheService.isInCache(fromUri)) {
                                final CacheItem cacheItem = owner.cacheService.getItem(fromUri);
                                // A pinned item keeps its pin only while files are kept and its
                                // file still exists.
                                if (cacheItem.pinned) {
                                    // Unpin items when cache files aren't kept or the cached file no longer exists.
                                    if (!(saveCacheFiles && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setItemFlag(fromUri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (saveCacheFiles && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        owner.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                // Correct items left marked as playing after playback ended elsewhere.
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when auto-download is on; live
                                // streams and non-downloadable items are skipped.
                                if (autoDownloadTracks && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!cachedPlaylistIsPlaying || !isLastTrackPlayed)) {
                                    owner.cacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            if (cachedPlaylistIsPlaying && isLastTrackPlayed) {
                                // Ensure the currently playing track is marked as playing or paused:
                                if (owner.playbackService.isPlaying()) {
                                    if (owner.playbackService.isStreaming()) {
                                        owner.cacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (owner.playbackService.isPaused()) {
                                    owner.cacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache state and does not count as a change.
                                    continue;
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the pin and downloaded reconciliation runs; playing
                    // states are left untouched.
                    final int count = owner.playlist.size();
                    for (int i=0; i<count && !isCancelled(); ++i) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String fromUri = item.uri;
                            if (owner.cacheService.isInCache(fromUri)) {
                                final CacheItem cacheItem = owner.cacheService.getItem(fromUri);
                                // The same pin rules as above, written with continue for the cases
                                // that need no change.
                                if (cacheItem.pinned) {
                                    if (saveCacheFiles && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setItemFlag(fromUri, false);
                                } else {
                                    // Only downloaded items are reconciled; queued, playing and
                                    // other states are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (saveCacheFiles && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        owner.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            // Boxed to a Boolean, which onPostExecute unboxes.
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread with the value returned by doInBackground.
         */
        @Override
        protected final void onPostExecute(Object resultObject) {
            final Boolean cacheChanged = (Boolean) resultObject;
            // Rows are redrawn only when something changed and the list view still exists.
            if (!isCancelled() && cacheChanged && owner.trackList != null) {
                final RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
