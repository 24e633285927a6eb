/*
 * Shows one playlist of audio tracks in a RecyclerView above a control panel (play/pause,
 * previous/next, seek bar, times, shuffle and repeat indicators), and drives playback through a
 * bound AudioService. The playlist is either built here from resource arrays, or loaded or
 * expanded in the background by Audio594659_PlaylistManager, which hands it back through its
 * static current-playlist slot and a local broadcast. onStart binds the service and registers the
 * local receivers; AudioServiceReceiver and PlaylistManagerReceiver turn broadcasts into UI
 * updates, gated by isPlayingThisPlaylist. onStop saves, unbinds, unregisters and drops cached
 * views. Row context menus offer track info, sharing, cache actions, and setting a track as
 * ringtone, notification or alarm sound through a write-settings, storage-permission,
 * SetRingtoneService chain. Shuffle and repeat modes are kept in SharedPreferences and copied onto
 * both the local and the service playlist.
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
import java.util.concurrent.TimeUnit;

/**
 * The activity is itself the click listener for the panel buttons and the playlist adapter's
 * item-click and context-menu listener, so every user action on this screen arrives in onClick,
 * onItemClick, onCreateItemContextMenu or onContextItemSelected.
 */
public class Audio594659
        extends MivorioActivity 
        implements PlaylistAdapter.ContextMenuListener, View.OnClickListener, PlaylistAdapter.ItemClickListener
{

    /**
     * These five flags start true. The first four gate the ringtone, notification, alarm and share
     * rows of the context menu, and they are checked again in onContextItemSelected, so a false
     * value blocks both the menu row and its handler. shareActionEnabled decides whether the
     * toolbar share item stays in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Shared by every instance of this activity. shouldShowAds asks it whether ads are allowed,
     * passing the key "none".
     */
    private static MivorioActivity.AdPolicy adHelper = new MivorioActivity.AdPolicy();
    private static boolean initialized = true;
    /**
     * Set by applyColors whenever a controls background other than -1 is supplied. It is then
     * applied to the music_controls panel.
     */
    private int controlsColor;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Several
     * branches compare it with the no_track string to decide whether to overwrite the title. It is
     * saved and restored under "StatusText".
     */
    private String statusText;

    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Tracks the cache service connection. The connection callbacks set and clear it.
     */
    private boolean cacheBound;
    /**
     * In this class it is used only as the TrackNames.getName argument when share text comes out
     * empty.
     */
    int currentIndex = -1;
    /**
     * Together with pendingTrackIndex, this carries a ringtone, notification or alarm request
     * across the write-settings screen and the runtime permission dialog. -1 means no request is
     * in flight, and every outcome resets both fields to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu's refresh item. It is set only when needRefreshAction holds. Its action
     * view is expanded to show the refresh animation and collapsed to stop it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was asked for before the menu item existed.
     * onCreateOptionsMenu then starts the animation as soon as the item is found. It survives
     * rotation as "StartProgressWhenActionReady".
     */
    private boolean progressActive;
    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable, so
     * only such playlists can be re-expanded by the user.
     */
    private boolean needRefreshAction;

    /**
     * The playlist shown in the list. When the service already holds the same playlist, this field
     * is pointed at the service's instance, so the current index and playback state are shared.
     */
    private Playlist playlist;
    /**
     * A request to start track 0 once both the playlist and the service are available. Whichever
     * of onServiceConnected and refreshPlaylistView runs with both ready consumes it.
     */
    private boolean autoPlayPending;
    /**
     * True when the playlist is produced by the manager service instead of directly from
     * resources. onStop saves only such playlists, and onRestart reloads only such playlists.
     */
    private boolean playlistExpandable;

    /**
     * Set while a configuration change retains the instance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * bindPending marks a bindService call that has not yet connected. Together with serviceBound,
     * it stops onStart and playTrack from binding twice.
     */
    private boolean bindPending = false;
    private boolean serviceBound = false;
    /**
     * The track-info dialog is rebuilt from these fields in onPrepareDialog. They are saved and
     * restored in the instance state, so an open dialog shows the same content after rotation.
     * showingTrackInfo is cleared when the dialog is dismissed with OK or cancelled.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. A non-null value makes onPrepareDialog of the progress
     * dialog start the fetch. Because it is saved as a parcelable, an interrupted fetch restarts
     * after rotation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. It is kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Inflated once in onCreateDialog. onPrepareDialog fills it in, and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * The description scroll offset, restored by a post after layout. It is reset to 0 for each
     * new info result.
     */
    int trackInfoScrollY;
    /**
     * These view references are looked up lazily. onStop sets seekBar and trackTitleView to null,
     * and playTrack also clears trackTitleView, so the next lookup finds views from the current
     * layout.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHolder pendingCacheTask;
    /**
     * A URI compared by hasNewHtml. A live stream whose URI equals it skips the network info fetch
     * and gets empty info. It is volatile because background info tasks may touch it. It is saved
     * under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * onStop cancels it and sets it to null.
     */
    private CacheUpdateTask cacheTask;
    /**
     * All three receivers go through this local manager. They are created and registered in
     * onStart and unregistered and nulled in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Set from the binder in onServiceConnected. onServiceDisconnected leaves it in place, and
     * onDestroy drops it.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. The context-menu cache actions call it directly when it
     * is non-null and otherwise start AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;

    /**
     * One Toast reused by showToast, so a new message replaces the text on the current toast
     * instead of stacking a new one.
     */
    private Toast toast = null;
    /**
     * Initial tints. applyThemeColors, called from onCreate, overwrites both. iconColor tints the
     * panel controls and active indicators, and indicatorColor tints inactive indicators.
     */
    private int iconColor = -536870913;
    private int indicatorColor = -536870913;

    /**
     * Flipped on every blinker tick. The time label shows on one tick and hides on the next.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the thread's looper during construction. Background info callbacks post their
     * dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Each time Blinker runs this task, the current-time label alternates between visible and
     * invisible. start is called when playback pauses, and resetBlink stops it and leaves the
     * label visible.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The display rotation recorded in onCreate. It stays -1 when no display is returned.
     */
    private int rotation = -1;

    /**
     * A track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * It is consumed once by onServiceConnected or refreshPlaylistView and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Lower-cases "Audio" and appends the suffix. The result is always "audio_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Connection to AudioService. It is bound from onStart and, when still unbound, from
     * playTrack.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder exposes the service through serviceRef. get() can yield null, so the code
            // below checks audioService before using it.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Runs before reconciliation, so the panel first reflects whatever the service is
            // doing now.
            refreshPlaybackUi();

            if (audioService != null)
            {
                // A paused service on this playlist shows the blinking time right away. The paused
                // broadcast may already have been missed while unbound.
                boolean playingThisPlaylist = isPlayingThisPlaylist();
                if (playingThisPlaylist)
                {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }

            // Reconciles the two playlists. An empty service gets the local playlist. An equal one
            // replaces the local playlist and the adapter's data with the service's instance. A
            // different playlist already in the service is left playing.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    // Each time this class hands the service a playlist, it zeroes resumePosition
                    // and, in most places, disables auto-resume, so playback starts fresh.
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Pending auto-play waits for the service. An explicit track index wins over the
                // track-0 request, and both requests are cleared after one attempt.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn here because getShuffleMode and getRepeatMode can fall
            // back to the service's modes once it is connected.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared. audioService keeps its reference, and the service playlist
            // checks continue to use it.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it is pointed at "audio_cache.dat" and then merges entries
     * from this activity's own cache file. The order matters because the merge targets the
     * selected file.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The same binder pattern as the audio connection. There is no null check here, so a
            // cleared reference would fail on the selectFile call.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio594659_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // Dropping pendingCacheTask on disconnect stops later code from using a task tied to
            // the lost connection.
            pendingCacheTask = null;
        }
    };

    /**
     * Polls the service once a second. It updates the seek bar and the current-time label, and
     * reposts itself only while the service is playing, so the loop ends by itself after a pause
     * or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means none is known. The label then shows 0:00, and the bar
                    // shows the lowest progress the SeekBar allows.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                }
            }
        }
    };

    /**
     * Handles playback broadcasts from the service. Each one is ignored unless the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                // ignore broadcasts received when a different playlist is playing
                return;
            }

            if ("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.STATE");
                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a missing extra, so the service must always send a
                // valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // Paused: the play button comes back and the elapsed time starts blinking.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }
                    // Preparing a new track: the title comes from the service, the pause button
                    // shows, blinking stops, and the bar and time reset to zero until positions
                    // arrive.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Playing: refreshPlaybackUi sets the new duration as the bar maximum and
                    // restarts the progress poll.
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }
                    case Stopped:
                    {
                        // After onStop the cached seek bar is null. A stop broadcast arriving
                        // before refreshPlaybackUi runs again must look it up itself.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // The title is cleared on stop unless it already reads no_track, so a stop
                        // never blanks the placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Row state depends on the playback state, so the whole list is rebound after any
                // state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The extra defaults to 0 when it is missing, which moves the bar back to the
                    // start.
                    int progress = intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else if ("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Text that arrives while the service is
                // stopped is blanked unless the title already reads no_track, which keeps stale
                // track names from appearing after a stop.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev897117.app1034306.broadcast.ERROR".equals(action))
            {
                // TRACK_CHANGED fails the first test and does nothing here. Only ERROR reaches
                // this branch, and its message replaces the track title when present.
                String message = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the two result actions of SetRingtoneService and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the manager service's results for load, expand, save and error. It swaps in the
     * playlist the manager left in its static slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev897117.app1034306.Audio594659.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Must be computed before playlist is replaced below, so it compares against the
                // old playlist. It is true only with a connected service that has no playlist yet
                // or holds one isSamePlaylist the old one, so audioService is non-null wherever
                // isCurrent is used.
                boolean isCurrent = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // The current modes are captured before the swap and written onto the incoming
                // playlist, so a loaded or expanded playlist always follows the user's shuffle and
                // repeat settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result through this static slot. A null value leaves
                // the current playlist and view untouched.
                Playlist p = Audio594659_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is written back at once with its new modes. This
                    // also updates the manager's static slot through savePlaylist.
                    savePlaylist();

                    if (isCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null)
                    {
                        boolean playingThisPlaylist = isPlayingThisPlaylist();
                        if (playingThisPlaylist)
                        {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused)
                            {
                                if (blinker != null)
                                {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev897117.app1034306.Audio594659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved copy came back, so the playlist is rebuilt from the resource
                // arrays. That produces a PLAYLIST_EXPANDED broadcast later.
                expandPlaylist();
            }
            else if ("com.mivorio.dev897117.app1034306.Audio594659.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Follows the same steps as PLAYLIST_LOADED, but without savePlaylist or
                // refreshPlaybackUi. The expand request already asks the manager to save
                // afterwards.
                boolean isCurrent = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio594659_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Stops even when getCurrentPlaylist returned nothing, so the animation does not keep
                // spinning after an expansion result.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev897117.app1034306.Audio594659.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev897117.app1034306.Audio594659.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is parsed with valueOf, so it must be a PlaylistStatus name.
                // Only ERROR_EXPANDING has a visible effect: it stops the refresh animation.
                String string = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS");
                if (string != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(string);
                    switch (status)
                    {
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

    // Hands a freshly loaded playlist to the service, keeping the service's current track when it is the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service or no new playlist, nothing is handed over. With no service playlist,
        // the new one is given to the service directly below.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.reset();
                // If the service's playlist matches the local one, only the playback state is
                // copied. If it is not even the same playlist, the method returns and the service
                // keeps playing its own.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's current index is kept when it still points at the item the
                    // service is playing. Otherwise the playing item is looked up in the new
                    // playlist, first with indexOf and then by URI. For example, if the playing
                    // track was at 4 and an inserted track moved it to 5, the lookup returns 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem playing = audioService.getCurrentItem();
                        if (playing != null)
                        {
                            currentIndex = newPlaylist.indexOf(playing);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(playing.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // Only a valid index is applied. -1, when nothing is playing or the track is
                    // gone, leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state, which saveListPosition later stores as
                // "playerState".
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist and when it holds this one. Whenever this
            // class hands the service a playlist, resumePosition is reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Writes through the manager's static setCurrentPlaylist first, then asks the manager service to persist to
     * Audio594659_playlist.json. That file name must match the one in loadPlaylist and
     * expandPlaylist.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev897117.app1034306.Audio594659.PlaylistManager.action.SAVE", null, this, Audio594659_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594659_playlist.json");
        Audio594659_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * maxAge is in milliseconds and goes to the manager with the same file name used when saving.
     * onCreate passes TimeUnit.DAYS.toMillis(1), which is 86,400,000, or 0 while a track-info
     * dialog is being restored. The reply is handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594659.PlaylistManager.action.LOAD", null, this, Audio594659_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594659_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Brings the panel into line with the service. The seek bar is looked up again on each call
     * because onStop drops it. When the service is absent or plays another playlist, the panel
     * resets to an idle no_track state. Otherwise it shows the service's track, position and
     * duration.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlayingThisPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                // The idle branch also rebinds the rows so none of them stays marked as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The maximum is set before the progress, because a SeekBar clamps progress to
                    // its current maximum, and a shorter previous track would otherwise cut the
                    // position short.
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached yet,
                    // nothing has been shown, or the placeholder is showing. An error message set
                    // by a broadcast therefore stays. playTrack clears trackTitleView to force the
                    // replacement.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    // An unknown duration of -1 shows 0:00 as the total.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second poll. It keeps reposting itself only while the
                        // service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each refresh. User drags seek the service only while
                // it plays this playlist, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Blinking is stopped only while the current-time view is cached. Before the first
     * setCurrentTime, this does nothing.
     */
    private void resetBlink()
    {
        if (blinker != null)
        {
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds share text from an item. For example, title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)". A remote item adds a space and its URI. An item without a
     * title uses its URI, and a null item uses an empty string. The result is always passed
     * through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String playingText = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only if at least one of artist, album and year is
                // non-empty. Missing parts are skipped without leaving extra commas.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                playingText = title;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    playingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, playingText);
    }

    /**
     * Called from background info tasks. It clears the task bookkeeping at once, then posts the
     * dialog work to the handler so it runs on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // creates a fresh one and prepares it again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String metadata = "";
                    String line = System.getProperty("line.separator");
                    // TrackInfo2.empty() is compared by reference. Only a real result fills the
                    // stream metadata block.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        String description = info.getSongTitle();
                        // A non-empty song title from the stream goes below the item title after
                        // two line separators. Otherwise only the item title is shown.
                        trackInfoTitle = description.length() > 0 ? item.title + line + line + description : item.title;
                        // A non-zero status selects the online text. The block then lists
                        // listeners, peak and maximum listeners, and bitrate, one per line.
                        metadata = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + line +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + line +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = metadata;
                    // Stream info has no artist, album or year, so these fields are blanked and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URI other than lastBadHtml. A null URI gives false, which makes a live
     * stream show empty info.
     */
    private boolean hasNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. Dismissing
     * the dialog another way runs onCancelListener.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when the caller says playing and
     * the service is on this playlist. In every other case play shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        int playing = (isPlaying && isPlayingThisPlaylist()) ? 1 : 0;
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing == 0)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            else
            {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing != 0)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A controls background of -1 leaves the panel unchanged. titleFg goes to applyThemeColors,
     * where -1 means the color is taken from the toolbar theme.
     */
    @Override
    protected final void applyColors(int controlsBg, int titleFg)
    {
        if (controlsBg != -1)
        {
            controlsColor = controlsBg;
            LinearLayout panel = (LinearLayout)findViewById(R.id.music_controls);
            if (panel != null)
            {
                panel.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(titleFg);
    }

    /**
     * SHUFFLE only changes the tint to iconColor and keeps whatever drawable is set. Sequential
     * and any other mode restore the shuffle icon with the inactive indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (iv != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    iv.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the local playlist, then the service's playlist, then the indicator and the stored
     * preference, and finally shows the optional toast. The stored value is what getShuffleMode
     * returns later.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Selecting SHUFFLE reshuffles the local playlist each time, even when it is
                // already in shuffle mode.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's copy is reshuffled only when it does not have the local
                // playlist's order; with no local playlist it is always reshuffled.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // commit writes synchronously, so the following getStoredShuffleMode reads the new
                // name. That name is parsed back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Off, and any unknown mode, shows the plain repeat icon in the inactive color. ONE_TRACK
     * switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end with iconColor, so both read
     * as active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to the local playlist as a field. It
     * is then persisted under "REPEAT_MODE" and read back by getStoredRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Plays a track by index. The local playlist's index is set, but the item is looked up through
     * the adapter, so with no adapter or item nothing plays. The service gets the local playlist
     * and a play intent carrying TRACK_INDEX. If the service is not bound yet, the same intent is
     * used to bind it.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes the next refreshPlaybackUi take its title
                // from the service, whatever statusText holds.
                trackTitleView = null;
                if (!serviceBound)
                {
                    bindPending = true;
                    // bindPending stops onStart from issuing a second bind while this one is still
                    // connecting.
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    // While already bound, the panel is refreshed right away. The state broadcasts
                    // that follow refine it.
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and phone radio when setting a ringtone. Each failure ends in a long toast. On
     * success, SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setRingtoneFor(int index, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent settings = new Intent(this, SetRingtoneService.class);
                        settings.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_ITEM", item);
                        settings.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        settings.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(settings);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this class are accepted. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so later comparisons and the saved
     * state see the intended title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from resources. An empty playlist with the
     * same id and modes as the one built in onCreate goes into the manager's static slot first.
     * The manager fills it from the four resource arrays, saves it to the shared file name and
     * reports through PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        // The application context is used for the intent's component, so the request does not
        // depend on this activity instance.
        Intent expandIntent = new Intent("com.mivorio.dev897117.app1034306.Audio594659.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio594659_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio594659/playlist_47";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // This playlist is built without addTracks. The manager is given the resource array ids
        // below to fill it, and writes the result to the same file name used by save and load.
        Audio594659_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594659_track_files);
        expandIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594659_track_titles);
        expandIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594659_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594659_track_types);
        expandIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594659_playlist.json");
        expandIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Started after the request. It is stopped by PLAYLIST_EXPANDED, by an ERROR_EXPANDING
        // status or by onStop.
        startRefreshAnimation();
    }

    /**
     * Clearing progressActive means the next onCreateOptionsMenu does not restart an animation
     * that has already ended.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * If the refresh item already exists, its action view is expanded now. Otherwise
     * progressActive remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        }
        else
        {
            progressActive = true;
        }
    }

    /**
     * Binds the playlist to the list. The adapter is created the first time and updated with the
     * new playlist later. The saved scroll position is then restored, and any pending auto-play
     * request is attempted when the service is connected.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {

            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio594659));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls back to the "listIndex" saved by saveListPosition, or to 0 when nothing was
            // saved.
            restoreListPosition();

            if (playlist != null && audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Auto-play fires only while the service is stopped or paused on another
                    // playlist, so a track already playing is not restarted. Either way the
                    // request is dropped, so it is tried only once.
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Uses the same rule as the explicit track request, applied to track 0.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                    {
                        int index = 0;
                        playTrack(index);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Negative positions such as RecyclerView's -1 for no position are ignored. Any other adapter
     * position is used directly as the track index.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        int index = position;

        playTrack(index);
        Analytics.logEvent("Audio", "Play", "Audio594659");
    }

    /**
     * Each row gets its position as the menu item id and the action as its group id, and
     * onContextItemSelected decodes both. The info entry appears only for a non-null item. The
     * ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneRadio())
            {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled)
            {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 means the item did not come from a row, so it goes to the superclass. Every group
     * unknown here does too.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        boolean processed = true;
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                // Ringtone, notification and alarm all follow one chain: the write-settings
                // permission first, if the platform requires it, then storage permission, then
                // setRingtoneFor. The request code travels with the position through the pending
                // fields.
                case GROUP_RINGTONE:
                {
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionFor(PERMISSION_REQUEST_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                        }
                    }
                    break;
                }

                case GROUP_NOTIFICATION:
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionFor(PERMISSION_REQUEST_NOTIFICATION, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                        }
                    }
                    break;
                }

                case GROUP_ALARM:
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionFor(PERMISSION_REQUEST_ALARM, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, position);
                        }
                    }
                    break;
                }

                case GROUP_SHARE:
                {
                    if (shareContextEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null)
                            {
                                // buildNowPlayingText always wraps its text in the listening_to
                                // format, so the TrackNames fallback applies only if that format
                                // itself produces empty text.
                                String shareText = buildNowPlayingText(selectedItem);
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, TrackNames.getName(this, currentIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                // Only records the item and shows the progress dialog. The fetch itself starts in
                // onPrepareDialog, so it also restarts after rotation.
                case GROUP_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            pendingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Downloads a track into the cache and then plays it. A play intent for the
                // service, carrying the track index, playlist id, manager prefix, title and a
                // nested PendingIntent that reloads the saved playlist, is wrapped in a
                // PendingIntent and handed to the cache as its autoplay action.
                case GROUP_DOWNLOAD_AND_PLAY:
                {
                    AudioItem selectedItem = playlist != null ? playlist.getItem(position) : null;
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh IdGenerator request code. Intents that
                        // differ only in extras are otherwise matched, so an earlier PendingIntent
                        // would be reused with stale extras.
                        int requestCode = IdGenerator.next();
                        Playlist dlist = playlist;
                        String title = selectedItem.title;
                        Intent intent = new Intent("com.mivorio.dev897117.app1034306.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                        if (dlist != null)
                        {
                            intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_ID", dlist.id);
                        }
                        intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_MANAGER_PREFIX", Audio594659_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            intent.putExtra("com.mivorio.dev897117.app1034306.extra.TITLE", title);
                        }

                        Intent loader = Audio594659_PlaylistManager.createLoadIntent(this, "Audio594659_playlist.json");
                        PendingIntent pendingLoad = PendingIntent.getService(this, IdGenerator.next(), loader, 0);
                        intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_LOAD_INTENT", pendingLoad);

                        PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pending != null)
                        {
                            // A bound cache service is called directly. Otherwise the download
                            // request goes out as a DOWNLOAD intent with AUTOPLAY set and the same
                            // PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(selectedItem.uri, false, true, pending);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT", pending);
                                startService(downloadIntent);
                            }
                            Analytics.logEvent("Audio", "Play", "Audio594659");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                // Like download-and-play, but with no autoplay. A bound cache service is called
                // directly, and otherwise a DOWNLOAD intent is sent with AUTOPLAY false.
                case GROUP_DOWNLOAD:
                {
                    AudioItem selectedItem = playlist != null ? playlist.getItem(position) : null;
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            audioCacheService.downloadFile(selectedItem.uri);
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service. Without it, the selection does
                // nothing.
                case GROUP_CANCEL_DOWNLOAD:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }

                // Play and Resume behave alike. playTrack starts the row from the service's point
                // of view, and the service decides whether to resume.
                case GROUP_PLAY:
                case GROUP_RESUME:
                {
                    playTrack(position);
                    Analytics.logEvent("Audio", "Play", "Audio594659");
                    break;
                }

                case GROUP_PAUSE:
                {
                    // Pause and stop are sent only when this playlist is the one in the service
                    // and the row is its current track. For any other row the action is ignored.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case GROUP_STOP:
                {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // Marking the row that is playing now seeks the service to 0 and clears its cached
                // progress. Any other row only clears cached progress, which needs the cache
                // service. The list is rebound only when something changed.
                case GROUP_MARK_UNPLAYED:
                {
                    boolean changedState = false;
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            changedState = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            changedState = true;
                        }
                        if (changedState)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // A bound cache service deletes the entry directly. Otherwise a DELETE intent goes
                // to AudioCacheService with the item's URI.
                case GROUP_DELETE:
                {
                    AudioItem selectedItem = playlist != null ? playlist.getItem(position) : null;
                    if (selectedItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            audioCacheService.deleteItem(selectedItem.uri);
                        }
                    }
                    break;
                }

                default:
                {
                    processed = super.onContextItemSelected(item);
                }
            }
        }
        else
        {
            processed = super.onContextItemSelected(item);
        }
        return processed;
    }

    /**
     * Sets up the screen in order: panel inflation and button listeners, the list, restored dialog
     * and status fields, a one-time auto-play extra, then the playlist source. The playlist is
     * loaded through the manager when expandable and otherwise built directly. Volume stream,
     * banner, rotation and theme colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio594659_activity_title);

        // The panel placeholder is inflated with the music_controls layout. NO_ID keeps the id set
        // inside the inflated layout instead of giving the inflated view the stub's id.
        ViewStub musicPanel = (ViewStub)findViewById(R.id.music_controls);
        if (musicPanel != null)
        {
            musicPanel.setLayoutResource(R.layout.music_controls);
            musicPanel.setInflatedId(View.NO_ID);
            if (musicPanel.inflate() == null)
            {
                musicPanel.setVisibility(View.GONE);
            }
        }

        // The panel buttons are wired before any lookup through updatePlayPauseButtons, so the
        // cached play and pause references already have this activity as their listener.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previous = (ImageButton)findViewById(R.id.prev);
        if (previous != null)
        {
            previous.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }

        ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (iv != null)
        {
            iv.setOnClickListener(this);
        }

        iv = (ImageButton)findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            iv.setOnClickListener(this);
        }

        // The layout must contain the recycler. It is used below without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a track-info dialog or an unfinished info fetch is being restored. In that
        // case the playlist load passes a maximum age of 0.
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not auto-play the track
        // again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is still loading or expanding, no new request is sent. The result
        // arrives through PlaylistManagerReceiver, and a running expansion only restarts the
        // animation.
        if (!Audio594659_PlaylistManager.isLoadingOrExpanding(this))
        {
            // When Playlist.isExpandable is true, the playlist is loaded asynchronously through the
            // manager and the refresh action is offered. Otherwise it is built right here from the
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio594659_track_types, R.array.Audio594659_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The normal maximum age is one day, 86,400,000 ms. It drops to 0 while a
                // track-info dialog is being restored.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? TimeUnit.DAYS.toMillis(1) : 0);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio594659/playlist_47";
                // addTracks returns the expander that build is called on. It fills the playlist
                // from the four resource arrays synchronously.
                expander = expander.addTracks(this, R.array.Audio594659_track_files, R.array.Audio594659_track_titles, R.array.Audio594659_track_descriptions, R.array.Audio594659_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // With restored state, both flags come from the bundle. On a fresh start while the
                // manager is busy, they are computed again here.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio594659_track_types, R.array.Audio594659_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio594659_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the icon color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs. The info dialog is built once around trackInfoView and filled in
     * onPrepareDialog. OK and cancel both clear showingTrackInfo, so the dialog is not flagged as
     * showing in the next saved state.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // An indeterminate spinner while info loads. Cancelling it cancels the running task
            // and removes the dialog so it is rebuilt next time.
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Fills the info dialog from the trackInfo fields each time it is shown. Artist, album, year,
     * stream metadata and description each appear only when non-empty. Preparing the progress
     * dialog starts the matching info fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // A title that is null or empty shows the track_has_no_title text.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Returns right after scheduling the scroll restore. Description is the
                        // last section, so nothing is skipped.
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Chooses the info source by item type. Live streams use StreamInfoTask unless their
            // URI is lastBadHtml, assets are read through AssetInfoTask, and all other items use
            // MetadataLoader. Each result ends in DIALOG_TRACK_INFO.
            final AudioItem selectedItem = pendingTrackInfoItem;
            if (selectedItem != null)
            {
                if (selectedItem.type.isLiveStream())
                {
                    if (hasNewHtml(selectedItem.uri))
                    {
                        pendingTrackInfoItem = selectedItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.ItemListener()
                        {
                            @Override
                            public void onLoaded(TrackInfo2 info)
                            {
                                showTrackInfo(selectedItem, info);
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{selectedItem.uri});
                        return;
                    }
                    // Same URI as lastBadHtml, or no URI: the dialog is filled from empty info
                    // without a network call.
                    showTrackInfo(selectedItem, TrackInfo2.empty());
                    return;
                }
                pendingTrackInfoItem = selectedItem;
                TrackInfoListener listener = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        // The fetched title wins when present, and the item's title is used
                        // otherwise. Artist, album and year come from the result, or are null
                        // without one, which hides their sections.
                        trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : selectedItem.title;
                        trackInfoAlbum = info != null ? info.album : null;
                        trackInfoArtist = info != null ? info.artist : null;
                        trackInfoYear = info != null ? info.year : null;
                        trackInfoShoutcast = "";
                        trackInfoDescription = selectedItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (selectedItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String uri = selectedItem.uri;
                        // Builds the asset path. For example, folder "Audio594659" and URI "a.mp3"
                        // give "Audio594659/a.mp3". An empty or null folder uses the URI alone,
                        // and no playlist falls back to the "Audio594659" folder.
                        String folder = playlist != null ? playlist.folder : "Audio594659";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset is missing or stored
                        // compressed. The catch below then shows empty info instead.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null)
                        {
                            // Posted so that showTrackInfo's own post runs after this preparation
                            // has finished.
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(selectedItem, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                MetadataLoader remoteTask = new MetadataLoader(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{selectedItem.uri});
                return;
            }
            // With no pending item, for example after a cancel, the spinner is removed on the next
            // handler turn instead of during its own preparation.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * The share item is pinned to the toolbar with its icon, or removed when sharing is off. The
     * refresh item is kept and remembered only when needRefreshAction holds. A refresh request
     * recorded in progressActive starts the animation here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Checks the radio items that match the current modes. Any shuffle mode other than sequential
     * checks "on", and any repeat mode other than single or all checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, which becomes 0 when none is fully visible, for example
     * in an empty list. It also stores the playlist's playback state and current index. These go
     * to this activity's private preferences file, not to getPrefs.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }
            // getPreferences(0) opens this activity's own private preferences file, so "listIndex"
            // is separate from the shared mode preferences.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the service unless a binding exists or is pending, and registers each receiver once,
     * guarded by its null field, to mirror the unregistering in onStop. The closing
     * refreshPlaybackUi shows the idle panel until the connection callback arrives.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending)
        {
            bindPending = true;

            // The bind intent carries the START action and player type 0.
            Intent intent = new Intent("com.mivorio.dev897117.app1034306.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1034306.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.Audio594659.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594659.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594659.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Persists an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, unbinds, unregisters all three receivers and drops cached views.
     * Stopping the animation and the blink leaves a clean state for onStart.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            if (!Audio594659_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        resetBlink();
    }

    /**
     * Cancels any running info fetch and drops the service reference before the base class tears
     * down.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * The class names come from a shared string-array resource.
     */
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio594659_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // The ad decision is delegated to the shared policy with the key "none".
        return adHelper.isAllowed(this, "none");
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        // The banner is reloaded into the same container used in onCreate.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes every key that onCreate reads back. The info dialog's scroll offset is read from the
     * live view only while the dialog is flagged as showing. Otherwise the last stored offset is
     * not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * processed stays false for the two shuffle items, so super.onOptionsItemSelected also
     * receives them. The repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;

        int id = item.getItemId();

        switch (id)
        {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before the expansion replaces the playlist, so
                // refreshPlaylistView can return to it.
                saveListPosition();
                expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio594659");
                processed = true;
                break;
            }

            // Share text prefers the service's now-playing text, unless it is no_track, and adds
            // the current item's URI for a remote track. Without a service track, it uses the
            // local current item through buildNowPlayingText. The TrackNames fallback covers empty
            // text.
            case R.id.share:
            {
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, TrackNames.getName(this, currentIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                processed = true;
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    // Sends the service's stop action. Unlike the context-menu stop, it does not
                    // check which playlist is playing.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;

            default:
                break;
        }

        if (!processed)
        {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    /**
     * The shared preferences file that holds "PLAYLIST_MODE" and "REPEAT_MODE".
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev897117.app1034306.AudioActivity", 0);
    }

    /**
     * A missing key defaults to SEQUENTIAL, and an unknown stored name makes valueOf throw. null
     * is returned only when no preferences object is available.
     */
    private Playlist.ShuffleMode getStoredShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Works like getStoredShuffleMode with OFF as the default. null is returned only when no
     * preferences object is available.
     */
    private Playlist.RepeatMode getStoredRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * The stored preference comes first. Only without it does the method use the local playlist,
     * then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
        if (shuffleMode == null)
        {
            shuffleMode = playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    /**
     * The same fallback order as getShuffleMode, ending in OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
        if (repeatMode == null)
        {
            repeatMode = playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return repeatMode;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Returning to an expandable playlist refreshes ads and, using the manager's last recorded
     * status, re-expands after EXPANDED or reloads with a one-day maximum age after SAVED.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio594659_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        // The panel play button gives the service the local playlist and plays its
                        // current index, or index 0 without a playlist, with player type 0.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        Analytics.logEvent("Audio", "Play", "Audio594659");
                    }
                    break;
                }

                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // When the service plays this playlist, the service moves to the previous
                    // track. Otherwise only the local playlist's current index moves, and the list
                    // is rebound to show it.
                    if (isPlayingThisPlaylist())
                    {
                        Intent previous = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(previous);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist())
                    {
                        Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(next);
                    }
                    else if (playlist != null)
                    {
                        // The local advance is reported as MANUAL, the same as a button press.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                {
                    // A toggle between sequential and shuffle. The toast confirms the new mode.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat:
                {
                    // A cycle: OFF goes to ONE_TRACK, ONE_TRACK goes to ALL_TRACKS, and ALL_TRACKS
                    // goes back to OFF.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode)
                    {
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
                    break;
                }
            }
        }
    }

    /**
     * Empty or null messages are ignored. The single toast is created with empty text once and
     * then reused.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 takes iconColor from the toolbar theme's primary text color, if the theme
     * attribute is set, and otherwise keeps the current iconColor. indicatorColor becomes the
     * theme's secondary text color, with iconColor as its fallback. The panel's buttons, labels
     * and indicators are then tinted.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                iconColor = color;
            }
        }
        else
        {
            iconColor = color;
        }
        indicatorColor = iconColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            // Indicators default to the theme's secondary text color, or iconColor. The update methods
            // switch them to iconColor for the active modes.
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), iconColor);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null)
        {
            iv.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
        {
            iv.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(iconColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(iconColor);
        }
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null)
        {
            iv.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null)
        {
            iv.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null)
        {
            iv.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            iv.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(iconColor);
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // The common gate for controls and broadcasts: true only with a connected service whose
        // playlist isSamePlaylist this one.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file at the
     * service's path for it exists.
     */
    private boolean isCachedFilePresent(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Stores the request, then asks for storage permission, first through an explanatory dialog
     * when the platform suggests a rationale. If permission is already granted, the matching
     * setRingtoneFor runs at once and the pending fields are cleared.
     */
    private void requestStoragePermissionFor(int requestType, int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        int writeExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeExternalStorage != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The listener runs later, so it reads the request code
                                        // from the field instead of the parameter.
                                        ActivityCompat.requestPermissions(Audio594659.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;
                                    }
                                    default:
                                    {
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // The request type doubles as the permission request code, so
                // onRequestPermissionsResult can tell ringtone, notification and alarm apart.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else
        {
            switch (requestType)
            {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package. The result
     * comes back in onActivityResult under WRITE_SETTINGS_PERMISSION_REQUEST.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package in this URI must match the app's own package for the
                                // settings screen to open on this app's entry.
                                writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev897117.app1034306"));
                                startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            }
                            default:
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the settings screen: if writing is now allowed, the chain continues to the
        // storage step with the stored request. Otherwise the request is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermissionFor(pendingRequestType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the ringtone, notification and alarm requests. A granted result
     * applies the stored track index. The pending fields are cleared after every result, including
     * ones handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * A missing telephony service counts as having a phone radio. Only a reported PHONE_TYPE_NONE
     * hides the ringtone option.
     */
    private boolean hasPhoneRadio()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 there is no separate write-settings permission, so the check always passes.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Kept apart from the permission request codes 1 to 3, so activity results and permission
     * results cannot be confused.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Dialog ids live in the showDialog namespace, separate from permission request codes, even
     * though their values overlap.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    // Context menu group ids
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_MARK_UNPLAYED = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * A background pass that reconciles cache entries with the playlist. It pins or unpins entries
     * according to the cache setting, queues automatic downloads and marks the playing track's
     * state. A true result makes onPostExecute rebind the list.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean>
    {

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Boolean doInBackground(Void[] params)
        {
            boolean changedState = false;
            if (playlist != null && audioCacheService != null)
            {
                boolean keepCache = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null)
                {
                    boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is active, AudioItem.empty() acts as a placeholder
                    // that no row matches, so no row counts as the current track.
                    AudioItem nowPlayingItem = playlistIsActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    // Checks isCancelled on each iteration, so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < n && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameItem(nowPlayingItem);
                            if (audioCacheService.isInCache(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A pinned entry is unpinned when caching is off or its file is
                                // gone.
                                if (cacheItem.pinned)
                                {
                                    if (!(keepCache && isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        audioCacheService.setItemFlag(uri, false);
                                        changedState = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (keepCache && isCachedFilePresent(cacheItem.fileName))
                                    {
                                        audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changedState = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With automatic download on, a queued entry is downloaded when it
                                // is downloadable and not a live stream.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        !(isCurrentTrack && playlistIsActive))
                                {
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changedState = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, and PAUSED while paused. In any other state the entry
                            // is left alone.
                            if (playlistIsActive && isCurrentTrack)
                            {
                                CacheItem.CacheState state;
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }
                                audioCacheService.setItemState(uri, state);
                                changedState = true;
                            }
                        }
                    }
                }
                else
                {
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (audioCacheService.isInCache(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.pinned)
                                {
                                    if (keepCache && isCachedFilePresent(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    audioCacheService.setItemFlag(uri, false);
                                }
                                else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                else if (keepCache && isCachedFilePresent(cacheItem.fileName))
                                {
                                    audioCacheService.setItemFlag(uri, true);
                                }
                                else
                                {
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changedState = true;
                            }
                        }
                    }
                }
            }
            return changedState;
        }

        /**
         * Rebinds the list only when the pass finished and changed something.
         */
        @Override
        protected final void onPostExecute(Boolean changedState)
        {
            if (!isCancelled() && changedState)
            {
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
