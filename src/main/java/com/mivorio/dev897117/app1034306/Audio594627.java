/*
 * Shows one fixed playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, keeping the seek bar, time labels, title and play/pause buttons in step with the
 * service. The playlist is either built directly from resource arrays in onCreate or, when those
 * arrays need expanding, loaded, expanded and saved by the Audio594627_PlaylistManager service,
 * whose results come back as local broadcasts handled by PlaylistManagerReceiver. onStart binds
 * the audio service and registers three local broadcast receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so broadcast-driven UI updates arrive only between those two
 * calls. Row context menus offer a track info dialog, setting a track as ringtone, notification or
 * alarm sound after a settings and storage permission flow, sharing, and cache download, playback
 * and delete actions. Shuffle and repeat modes are kept in shared preferences and mirrored into
 * both the local playlist and the service's playlist.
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
import android.graphics.Color;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for each transport and mode button wired in onCreate, and as the
 * PlaylistAdapter's context-menu and item-click listener, so row taps and long presses come back
 * to onItemClick and onCreateItemContextMenu here.
 */
public class Audio594627 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean sFirstRun = true;

    /**
     * Static, so it is shared by every instance of this screen; shouldShowAds asks it with the key
     * "none" whether banners may be shown.
     */
    private static AdPolicy licenseChecker = new AdPolicy();
    /**
     * Last background applied to the music_controls bar by applyColors; it changes only when
     * applyColors receives a value other than -1.
     */
    private int backgroundColor;
    /**
     * Looked up in onCreate and again lazily by updatePlayPauseVisibility if still null; that
     * method keeps exactly one of this and pauseButton visible when both exist.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text given to setTrackTitleText, kept even when the view is missing so
     * updatePlaybackControls and the receivers can compare it with the no_track placeholder; saved
     * as "StatusText" across recreation.
     */
    private String trackTitleText;
    /**
     * Set by serviceConnection once bound and set to null in onDestroy; onServiceDisconnected
     * leaves it in place. Most callers check it for null, and many UI updates also require
     * isPlayingThisPlaylist before acting.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheConnection connects; the context-menu cache actions call it directly when
     * present and otherwise send intents to AudioCacheService.
     */
    private AudioCacheService cacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop so its background pass does not keep running after the
     * screen stops.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 displays: onTrackInfoReady fills them,
     * onPrepareDialog copies them into the dialog's views, and onSaveInstanceState and onCreate
     * carry them across recreation so a reopened dialog shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for the loading dialog (id 3); it is set before
     * showDialog(3), cleared when the result arrives or the loading dialog is cancelled, and saved
     * as "GettingTrackInfo" so a recreated activity reopens the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Whichever fetch task is running for dialog 3 (StreamInfoTask, AssetInfoTask or
     * MetadataLoader), kept so cancelling the loading dialog or destroying the activity can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri in isDifferentFromLastHtml; a match skips the stream-info
     * fetch and shows empty info straight away. The volatile modifier makes a write visible to
     * other threads. It is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need expanding; then the playlist comes from the playlist manager
     * through load, expand and save instead of being built in onCreate, and onRestart and onStop
     * refresh or save it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both a playlist and the service exist;
     * onServiceConnected and refreshPlaylistAdapter clear it after acting, and onCreate starts it
     * at false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * The refresh action item, held only while needRefreshAction is true; expanding its action
     * view shows the refresh animation.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested before the menu existed, so onCreateOptionsMenu
     * can start it later; saved as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open; cleared by its OK button or by cancelling it, and used in
     * onCreate to load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the recycler; it may be replaced by the service's instance in
     * onServiceConnected or by a freshly loaded one in PlaylistManagerReceiver, so code that keeps
     * its own reference can end up holding an outdated instance.
     */
    private Playlist playlist;
    /**
     * Index handed to TrackNames.getName for the fallback share text when describing the track
     * produced nothing.
     */
    int currentTrackIndex = -1;
    private CacheHolder pendingCacheInfo;
    /**
     * Remembers which sound a permission flow is for (1 ringtone, 2 notification, 3 alarm), while
     * pendingTrackIndex remembers the row; -1 in either means no flow is pending, and each outcome
     * of the flow resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Both colors are replaced by applyThemeColor, which onCreate calls before the service
     * connects and retints the mode icons; primaryColor tints the transport icons and an active
     * shuffle or repeat indicator, accentColor an inactive one.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and either onServiceDisconnected or the
     * unbind in onStop; bindRequested stops onStart from issuing a second bindService while one is
     * still outstanding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches for the row context menu and the share action; onCreateItemContextMenu and
     * onContextItemSelected both test them, so a switched-off action does nothing even if its
     * group id arrives.
     */
    private boolean showSetRingtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareItemEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the paused-time blink; each tick of blinkTicker shows the time label when true and
     * hides it when false, then flips the flag.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so posting to
     * it moves work from fetch callbacks onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 means it was not read.
     */
    private int displayRotation = -1;
    protected RecyclerView recyclerView;
    /**
     * Row requested by the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * whichever of onServiceConnected or refreshPlaylistAdapter first has both a playlist and the
     * service acts on it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService. On connect it refreshes the controls, starts the blink for a
     * paused playlist of ours, reconciles which playlist instance the service holds, runs any
     * pending autoplay, and refreshes the mode icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef supplies the service object; the
            // result is checked for null before the playlist work below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation so the seek bar and title show whatever the
            // service is doing right now.
            updatePlaybackControls();
            // A paused service playing this list makes the current time blink, the same as a
            // Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTicker != null) {
                        blinkTicker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // An empty or missing service playlist is replaced by ours. The resume position
                    // is reset and auto-resume is turned off.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launching intent wins over the generic autoplay of
                // track 0; both markers are cleared so the autoplay happens once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // With the service now known, getShuffleMode and getRepeatMode can fall back to its
            // values, so the icons are refreshed after binding.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference, so playTrackAt can
            // see a non-null service while serviceBound is false and will then bind again.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService: on connect it selects "audio_cache.dat" and merges this
     * screen's "Audio594627_cache.dat" into it; losing the connection also drops pendingCacheInfo.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio594627_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheInfo = null;
        }
    };

    /**
     * Blinker runs this task repeatedly while started; each run toggles the current-time label
     * between visible and invisible, which marks a paused track. resetBlink stops it and leaves
     * the label visible.
     */
    private Blinker blinkTicker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private TextView currentTimeView;

    private TextView totalTimeView;

    private SeekBar seekBar;

    private TextView trackTitleView;

    /**
     * With the menu present the refresh item's action view is expanded at once and the deferred
     * flag is cleared; without it the flag is set so onCreateOptionsMenu starts the animation once
     * it finds the item.
     */
    private void startRefreshAnimation() {
        // the animation is started later if the menu item doesn't exist yet
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the refresh item's action view if the menu exists, and clears the deferred flag in
     * every case so a later menu rebuild does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * The seek bar is looked up again on each call because onStop drops it. If the service is
     * playing this playlist, the bar's range, position, time labels and title are filled from the
     * service and the one-second refresh loop starts when playing; otherwise everything is reset
     * to zero and the no_track placeholder.
     */
    private void updatePlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when none is shown or
                    // the placeholder is shown; playTrackAt nulls trackTitleView to force this
                    // replacement after starting a track.
                    if (trackTitleView == null || trackTitleText == null || trackTitleText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    // A position of -1 from the service means none is known, so the bar shows 0
                    // and the label "0:00"; the total time uses the same rule for a duration of
                    // -1.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String positionText = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(positionText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    String totalTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying()) {
                        // Starts the progressRunnable chain, which reposts itself every 1000 ms
                        // while the service reports playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only a user drag seeks, and only when the
                // service is playing this playlist; the current-time label follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String totalTime = TimeFormatter.format(progress);
                            setCurrentTimeText(totalTime);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // audioService is non-null here, because isPlayingThisPlaylist already required
                // it.
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseVisibility(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitleText(getString(R.string.no_track));
                resetBlink();
                // The list is redrawn so rows rebind against the reset, nothing-playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each run reads the position from the service and reposts itself after 1000 ms while playing;
     * the chain ends when playback stops, the service reference is gone, or onStop has cleared
     * seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // update the progress bar in between the 'position changed'
            // broadcasts sent by AudioService
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String positionText = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(positionText);
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
     * intent is started, so the service finds it when it handles the action; the file name matches
     * the one used by load and expand.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594627.PlaylistManager.action.SAVE", null,
                this, Audio594627_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594627_playlist.json");
        Audio594627_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and forces the time label visible, so a pause that ended while the label was
     * hidden does not leave it hidden; both the ticker and the view must exist.
     */
    private void resetBlink() {
        if (blinkTicker != null && currentTimeView != null) {
            blinkTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the listening-to text for a row. Worked example: title "Song", artist "Ann", no
     * album, year "1999" gives "Song (Ann, 1999)"; with no artist, album or year it is just
     * "Song". A remote item gets a space and its uri appended; an item without a title uses its
     * uri alone. A null item yields the format with an empty description.
     */
    private String describeTrack(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Empty strings count as missing, so only non-empty parts go into the parentheses
                // and the comma separators do not double up.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    desc = title + " (";
                    if (hasArtist) {
                        desc += artist;
                        if (hasAlbum) {
                            desc += ", " + album;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasAlbum) {
                        desc += album;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                } else {
                    desc = title;
                }
                // Only remote items get their uri appended, so the shared text carries where the
                // stream can be reached.
                if (item.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                // no title - if there's a URL, display it
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * Asks the playlist manager to load the saved JSON file if it is no older than the given age;
     * onCreate passes 0 when the track info dialog is involved and one day otherwise. The manager
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
     * PlaylistManagerReceiver expand the playlist instead.
     */
    private void loadPlaylistWithMaxAge(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594627.PlaylistManager.action.LOAD", null,
                this, Audio594627_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594627_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * May be called off the main thread, so all UI work is posted to the handler. The loading
     * dialog (3) is removed and the info dialog (2) is shown. Artist, album and year come from the
     * file's tags, and are cleared for a stream, so those sections of its info dialog stay hidden.
     */
    private void onTrackInfoReady(final AudioItem item, final TrackInfo2 info, final TrackInfo tags) {
        // The task and pending item are cleared at once, before the posted UI work, so a state
        // save in between does not store a finished fetch as still pending and the loading
        // dialog's cancel no longer targets it.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // Identity with TrackInfo2.empty() marks no stream info, as passed for a
                    // skipped or failed fetch. Example: item title "Radio" and song title "Tune"
                    // give "Radio", two line separators, then "Tune"; an empty song title leaves
                    // just "Radio".
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        String desc = info.getSongTitle();
                        trackInfoTitle = desc.length() > 0
                                ? (item.title + lineBreak + lineBreak + info.getSongTitle())
                                : item.title;
                        // The server counts as online for any nonzero status. Listener
                        // counts and bitrate are filled into format strings, one per line.
                        String onlineStatus = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        shoutcastInfo = onlineStatus + lineBreak
                                + currentListeners + lineBreak
                                + peakListeners + lineBreak
                                + maxListeners + lineBreak
                                + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // An empty string here hides that section, because onPrepareDialog shows each
                    // section only for a non-empty value.
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    // start the track info at the top
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Showing dialog 2 triggers onPrepareDialog, which copies the fields set above
                    // into the dialog's views.
                    showDialog(2);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one listener, which tells OK from Cancel by its which argument; the
     * cancel listener covers the dialog being cancelled, for example with the back key.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * One of play and pause is shown when both views exist: pause while this screen's playlist is
     * playing, play otherwise. Views are looked up lazily because the controls come from an
     * inflated stub.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        // Only give visual feedback if this is the instance of AudioActivity
        // that is actually playing music.
        isPlaying = isPlaying && isPlayingThisPlaylist();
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
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for it; it is static with an explicit activity so CacheSyncTask can
     * call it.
     */
    private static boolean isCachedFile(Audio594627 activity, String fileName) {
        return activity.cacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null uri counts as not different, so such a stream also skips the fetch.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the request and row first so the rationale dialog and onRequestPermissionsResult can
     * finish the job. With write-storage already granted it sets the sound at once and clears the
     * state; otherwise it asks for the permission, showing the rationale dialog first when the
     * platform says one is due.
     */
    private void requestWriteStorageThen(int request, int index) {
        permissionRequestCode = request;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't
                // block this thread waiting for the user's response! After the
                // user sees the explanation, try again to request the
                // permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK asks for the permission with the stored code, so the answer
                                // reaches onRequestPermissionsResult under the same code; Cancel
                                // clears the pending state.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio594627.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        } else {
            // Permission has already been granted
            int type = -1;
            // The request code maps to a RingtoneManager type: 1 ringtone, 2 notification, 3
            // alarm; any other code sets nothing.
            switch (request) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setTrackAsSound(index, type);
                    break;

                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setTrackAsSound(index, type);
                    break;

                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    setTrackAsSound(index, type);
                    break;

                default:
                    break;
            }
            // Nothing is left to wait for, so the pending state is cleared here.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need, then on OK opens the system screen for changing system settings for this
     * package with request code 50; onActivityResult picks the flow up again with the stored
     * request and row. Any other button or a cancel clears them.
     */
    private void requestWriteSettingsThen(int request, int index) {
        permissionRequestCode = request;
        pendingTrackIndex = index;
        // Show an explanation to the user *asynchronously* -- don't
        // block this thread waiting for the user's response! After the
        // user sees the explanation, try again to request the
        // permission.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package in the data uri names the app whose write-settings
                                // grant the screen shows, so it has to equal this app's package.
                                intent.setData(Uri.parse("package:com.mivorio.dev897117.app1034306"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One Toast is reused, so a new message replaces the text of one still showing instead of
     * queueing behind it; null or empty messages are ignored.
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
     * The label is looked up lazily and kept; onStop does not clear it.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * With white, the toolbar theme's primary text color becomes primaryColor for contrast; any
     * other value is used directly. accentColor is then derived from the toolbar theme's secondary
     * text color for that primary, or equals primaryColor when the theme attribute is missing. The
     * parameter shadows the field, hence this.accentColor.
     */
    private void applyThemeColor(int accentColor) {
        if (accentColor == Color.WHITE) {
            // contrast actionbar and status bar colors
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // Without a toolbar theme attribute, primaryColor keeps its previous value.
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                primaryColor = ThemeUtils.getPrimaryTextColor(toolbarContext);
            }
        } else {
            primaryColor = accentColor;
        }
        this.accentColor = primaryColor;
        // use the primary color as the contrast function parameter
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            this.accentColor = ThemeUtils.getSecondaryTextColor(toolbarContext, primaryColor);
        }

        // Transport icons, title and time labels take primaryColor; the shuffle and repeat
        // indicators start in accentColor until updateShuffleIcon or updateRepeatIcon retint them.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony for a ringtone; the first failing check shows a long toast. Otherwise
     * SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void setTrackAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // can't set a live stream!
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony()
                            || type != RingtoneManager.TYPE_RINGTONE) {
                        // Reached for any type when the device has telephony, and for notification
                        // and alarm sounds without it; only the ringtone type needs a phone radio.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String positionText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(positionText);
        }
    }

    /**
     * Selects the row even if playing cannot start. Playback starts only when the adapter has an
     * item there and the service is known: the service gets this playlist, a zero resume position
     * and the index. If not bound, it binds with the same intent and leaves the controls to
     * onServiceConnected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackControls replace the title with
            // the new track's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackControls();
        }
    }

    /**
     * The text is stored even when the view cannot be found, so later checks and
     * onSaveInstanceState still see it.
     */
    private void setTrackTitleText(String trackTitle) {
        trackTitleText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other throws IllegalArgumentException,
     * so callers pass only those.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist with the fixed id and current modes, hands it to the manager, and
     * asks the manager to fill it from the four resource arrays and save it to the same JSON file
     * afterwards. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594627.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio594627_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same string as onCreate builds from "Audio594627" + "/playlist_" + 16.
        builder.id = "Audio594627/playlist_16";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio594627_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio594627_track_files);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio594627_track_titles);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio594627_track_descriptions);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio594627_track_types);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594627_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards swaps its playlist, then restores the saved
     * scroll row. Autoplay runs only when the service is stopped, or paused on a different
     * playlist, so a playing service is not interrupted and a paused one keeps this list's
     * position; the autoplay markers are cleared once a playlist and service exist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio594627));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on a list that is
                // not ours.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // adopts the service's state for a newly loaded playlist and hands the playlist to the service
    private void syncWithServicePlaylist(Playlist loadedPlaylist) {
        // When the service holds a list that neither matches the current one nor is the same list
        // as the loaded one, it returns and the service keeps its list. For a same list that does
        // not match, the current row is recomputed; the loaded list then takes the service's
        // playback state before being handed over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // An index of -1, or one whose item differs from the service's current item,
                    // is not trusted; the lookup falls back to the current item, then its uri, and
                    // to -1 when nothing is current.
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid for the loaded list, such as -1 when the track is gone,
                    // leaves its current index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service holds no playlist, which simply gives the loaded one
            // to the service.
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE; this file holds the shuffle and repeat modes, while getPreferences
     * holds this activity's list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev897117.app1034306.AudioActivity", 0);
    }

    /**
     * Order of preference: saved value, then the local playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The stored name is turned back into the enum with valueOf, which throws if it is not a
     * constant name; a missing key gives OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * A missing key gives SEQUENTIAL; valueOf throws on a name that is not a constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * getPreferences(0) is the activity's own private file; a missing index scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), plus the
     * playlist's state name and current index; commit writes synchronously before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * SEQUENTIAL shows the shuffle drawable in accentColor as inactive; SHUFFLE keeps the current
     * drawable and tints it primaryColor as active; any other mode is shown like SEQUENTIAL.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The local playlist is shuffled first. The service's playlist is shuffled as well unless
     * hasSameOrder reports that it matches the local one, so a shared playlist is not shuffled
     * twice. The mode is persisted under PLAYLIST_MODE, and a non-empty message is shown as a
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The local list is shuffled immediately; switching to SEQUENTIAL here only sets the
        // field.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // With no local playlist the service's list is shuffled without the order check.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * OFF uses the repeat drawable in accentColor, ONE_TRACK the repeat-one drawable in
     * primaryColor, ALL_TRACKS the repeat drawable in primaryColor; any other mode is shown as
     * OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first, then the local list, the icon and the REPEAT_MODE preference; a
     * non-empty message is shown as a toast, and the menu variants pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * True only when both exist and the service's playlist is the same list as ours; UI updates
     * and receivers are gated on it so playback of a different list is not shown here.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API level M the write-settings permission needs no runtime grant, so this returns
     * true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE marks a device
     * without a phone radio, where the ringtone entry is not offered.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A background of -1 leaves the controls' background untouched; the second value goes through
     * applyThemeColor, where white selects the toolbar contrast colors.
     */
    @Override
    protected void applyColors(int oldBackgroundColor,
                                    int oldAccentColor) {
        // update background color
        if (oldBackgroundColor != -1) {
            backgroundColor = oldBackgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColor(oldAccentColor);
    }

    /**
     * Group ids encode the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the row, which onContextItemSelected reads back. An invalid row gets no
     * items; the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showSetRingtoneEnabled && hasTelephony()) {
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareItemEnabled) {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "Audio";
    }

    /**
     * Negative positions are ignored; any other starts that row and logs a Play event.
     */
    @Override
    public void onItemClick(int currentJustVisiblePosition) {
        int position = currentJustVisiblePosition;
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getString(R.string.Audio594627_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio594627");
        }
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio594627_activity_title);
    }

    /**
     * Delegates to the shared AdPolicy with the key "none".
     */
    @Override
    protected boolean shouldShowAds() {
        return licenseChecker.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the base refresh, the banner is loaded again into contentAdLayout.
     */
    @Override
    public void refreshAds() {
        super.refreshAds();
        LinearLayout subContentView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, subContentView);
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsThen. If the grant now exists and a flow is pending, it continues to the
     * storage permission step; otherwise the pending state is dropped. The base class then sees
     * every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // Handle case where user changed settings.
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        requestWriteStorageThen(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                // Handle any other requests.
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons send actions to the service as startService intents; prev and next act on
     * the local list instead when the service is not playing it, so the selection moves without
     * starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {

                // Play hands this playlist to the service and starts it at the current row, or row
                // 0 without a playlist; nothing happens before the service is known.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getString(R.string.Audio594627_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio594627");
                    }
                    break;

                // Pause and stop are sent whatever playlist the service holds.
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else {
                        // The adapter is redrawn so rows rebind to the moved index.
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE with a toast saying which.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step
                    // in a toast.
                    Playlist.RepeatMode repeat = getRepeatMode();
                    switch (repeat) {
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

                default:
                    break;
            }
        }
    }

    /**
     * The menu item id is the row position set by onCreateItemContextMenu and the group id picks
     * the action; groups 11 to 19 cover download, playback and cache actions. An id of -1 or an
     * unknown group goes to the base class; handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int itemPosition = item.getItemId();
        if (itemPosition != -1) {
            switch (item.getGroupId()) {
                // Each sound type needs the write-settings grant first, through the settings
                // screen, and then write-storage permission; the flag check keeps a switched-off
                // type inert.
                case 1:
                    if (showSetRingtoneEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorageThen(1, itemPosition);
                        } else {
                            requestWriteSettingsThen(1, itemPosition);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorageThen(2, itemPosition);
                        } else {
                            requestWriteSettingsThen(2, itemPosition);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorageThen(3, itemPosition);
                        } else {
                            requestWriteSettingsThen(3, itemPosition);
                        }
                    }
                    break;

                // The share text falls back to the TrackNames name when describing the row
                // produced nothing; missing playlist or item shows an error toast instead of
                // sharing.
                case 4:
                    if (shareItemEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemPosition);
                            if (selectedItem != null) {
                                String text = describeTrack(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            TrackNames.getName(this, currentTrackIndex));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                        if (shareIntent != null) {
                            startActivity(shareIntent); //Open generic share dialog
                        }
                    }
                    break;

                // Remembers the row's item and shows the loading dialog; onPrepareDialog for id 3
                // starts the fetch that later opens dialog 2.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (selectedItem != null) {
                            pendingTrackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads the track and plays it afterwards: a PLAY intent for AudioService
                // carrying the row, playlist id, manager prefix, title and a nested load intent is
                // wrapped in a PendingIntent and handed to the download request as its autoplay
                // intent.
                case 11:
                    // Download and auto play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, since
                            // PendingIntents with equal intents and the same code are treated as
                            // one.
                            int requestCode = IdGenerator.next();
                            Playlist fromPlaylist = playlist;
                            String title = selectedItem.title;
                            Intent intent = new Intent("com.mivorio.dev897117.app1034306.audio.action.PLAY", null,
                                    Audio594627.this, AudioService.class);
                            intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", itemPosition);
                            intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                            if (fromPlaylist != null) {
                                intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_ID", fromPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio594627_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev897117.app1034306.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio594627_PlaylistManager.createLoadIntent(Audio594627.this, "Audio594627_playlist.json");
                            intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Audio594627.this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(Audio594627.this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise a DOWNLOAD intent with the autoplay extras starts
                                // AudioCacheService.
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getString(R.string.Audio594627_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio594627");
                            } else {
                                Toast.makeText(Audio594627.this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        // Live streams and items that are not downloadable are skipped without a
                        // message.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the row and log a Play event.
                case 14:
                    // Play
                case 15:
                    playTrackAt(itemPosition);
                    getEventName();
                    getString(R.string.Audio594627_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio594627");
                    break;

                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        // Pause, stop and move-to-beginning act only when this playlist is loaded
                        // in the service and the row is its current one.
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemPosition);
                        if (playing) {
                            // Resume position and auto-resume are reset before the pause is sent.
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    Audio594627.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemPosition);
                        if (playing) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    Audio594627.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    // Move to beginning
                    if (audioService != null && playlist != null) {
                        // dirty records whether any row's stored progress changed, so the list is
                        // redrawn only then. The playing row is also seeked to 0; other rows only
                        // have their cache progress reset, which needs the cache service.
                        boolean dirty = false;
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemPosition);
                        if (playing) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(itemPosition), 0);
                            }
                            dirty = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemPosition), 0);
                            dirty = true;
                        }
                        if (dirty) {
                            // crude update of adapter - just redraw all items
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete
                    if (playlist != null) {
                        // Deletion goes to the cache service directly when bound, otherwise by a
                        // DELETE intent to AudioCacheService.
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;


                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The controls are inflated from their stub before their buttons are looked up, and the saved
     * state is read before the playlist load chooses its max age. The playlist is then loaded,
     * expanded or built unless the manager is already busy, in which case its result arrives by
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio594627_activity_title);
        // The music_controls stub is inflated with its inflated id set to NO_ID; if inflation
        // yields nothing the stub is hidden.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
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

        ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {
            btnShuffle.setOnClickListener(this);
        }
        ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) {
            btnRepeat.setOnClickListener(this);
        }
        // The layout must contain the recycler, since there is no null check here.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean reopenTrackInfo;
        // Keys match those written in onSaveInstanceState; a saved title is shown at once.
        if (savedInstanceState != null) {
            reopenTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = reopenTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in flight also counts as showing track info, which makes the
            // playlist load below use a max age of 0.
            if (pendingTrackInfoItem != null) {
                reopenTrackInfo = true;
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
                setTrackTitleText(trackTitleText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            reopenTrackInfo = false;
        }
        Intent intent = getIntent();
        // Autoplay is read only on a fresh start, so a rotation does not replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded through it and an ordinary
        // one is built here from the four arrays and shown at once. When it is busy, no new
        // request is sent; the flags are recomputed on a fresh start and the refresh animation
        // resumes if expansion is under way.
        if (!Audio594627_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio594627_track_types,
                    R.array.Audio594627_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 when the track info dialog is or
                // will be shown.
                long maxAge = showingTrackInfo || reopenTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylistWithMaxAge(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio594627" + "/playlist_" + 16;
                builder = builder.addTracks(this,
                        R.array.Audio594627_track_files,
                        R.array.Audio594627_track_titles,
                        R.array.Audio594627_track_descriptions,
                        R.array.Audio594627_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio594627_track_types,
                        R.array.Audio594627_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio594627_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout subContentView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, subContentView);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // White selects the toolbar-contrast path in applyThemeColor.
        applyThemeColor(Color.WHITE);
    }

    /**
     * Managed dialogs: 2 is the track info dialog, 3 the indeterminate loading dialog. Each is
     * built once here and cached; onPrepareDialog refreshes it before every show, and
     * removeDialog(3) discards the loading dialog so the next showDialog(3) builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        ProgressDialog loadingTrackDialog;

        switch (id) {

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                loadingTrackDialog = new ProgressDialog(this);
                loadingTrackDialog.setMessage(getString(R.string.getting_track_info));
                loadingTrackDialog.setIndeterminate(true);
                loadingTrackDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the loading dialog cancels the fetch, forgets the
                                // pending item and discards the dialog.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });

                dialog = loadingTrackDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Keeps share as an always-visible action with its icon, or removes it; keeps the refresh item
     * only when needRefreshAction holds, starting an animation that was requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem howItem = menu.findItem(R.id.share);
            if (howItem != null) {
                howItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (howItem != null) {
                    howItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    howItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // createOptionsMenu is the base class's method, given the inflater and the menu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any fetch and drops the service reference before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {

            // The scroll row is saved first, so refreshPlaylistAdapter can restore it when the
            // expanded list arrives.
            case R.id.refresh:
                // Refresh list items
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio594627_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio594627");
                consumed = true;
                break;

            // Stop is sent regardless of which playlist the service holds, and the item counts as
            // handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;

            // Shows the no_current_track toast and nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            // These two leave consumed false, so the item also goes to the base class.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes from the menu need a playlist; without one the item passes to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            // Prefers the service's now-playing text plus a remote item's uri; otherwise describes
            // the local current row; if still empty it uses the TrackNames name. The text is sent
            // as a plain ACTION_SEND.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text += getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            TrackNames.getName(this, currentTrackIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent); //Open generic share dialog
                consumed = true;
                break;

            default:
                break;
        }

        // default to super.onOptionsItemSelected() if not already consumed
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause, and retainingInstance is reset.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the fetch for
     * pendingTrackInfoItem, choosing stream info, asset tags or uri metadata.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case 2:
                // The five sections (artist, album, year, stream statistics, description) follow
                // one rule: heading, divider line and text are shown only for a non-empty value
                // and are GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (title != null) {
                        // A null or empty title shows track_has_no_title.
                        String trackTitle =
                                trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        title.setText(trackTitle);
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
                            // The saved scroll offset is applied by posting to the scroll view so
                            // it runs after layout; it is restored only when a description is
                            // shown.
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
                }
                break;

            case 3:
                // The item is copied into a final local so the callbacks below refer to this item
                // even if the field changes.
                final AudioItem pendingItem = pendingTrackInfoItem;
                if (pendingItem != null) {
                    // A live stream goes to StreamInfoTask unless its uri equals lastBadHtml;
                    // files get tag info from AssetInfoTask for bundled assets or MetadataLoader
                    // otherwise. Each result reaches onTrackInfoReady, which closes dialog 3 and
                    // opens dialog 2.
                    if (pendingItem.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(pendingItem.uri)) {
                            // need to expand metadata reference
                            pendingTrackInfoItem = pendingItem;
                            StreamInfoTask.ItemListener listener = new StreamInfoTask.ItemListener() {
                                @Override
                                public void onLoaded(TrackInfo2 info) {
                                    Audio594627.this.onTrackInfoReady(pendingItem, info, null);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(pendingItem.uri);
                        } else {
                            // The same uri as lastBadHtml gives empty stream info immediately,
                            // without a fetch.
                            onTrackInfoReady(pendingItem, TrackInfo2.empty(), null);
                        }
                    } else {
                        pendingTrackInfoItem = pendingItem;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                Audio594627.this.onTrackInfoReady(pendingItem, null, info);
                            }
                        };
                        if (pendingItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String fromUri = pendingItem.uri;
                                // Assets are opened under the playlist folder: folder "music" and
                                // uri "a.mp3" open "music/a.mp3"; a null or empty folder opens the
                                // uri as given; without a playlist the folder defaults to
                                // "Audio594627".
                                String folder = playlist != null ? playlist.folder : "Audio594627";
                                String assetFileName = folder != null && !"".equals(folder)
                                        ? folder + "/" + fromUri
                                        : fromUri;
                                task.execute(getAssets().openFd(assetFileName));
                            } catch (IOException ioException) {
                                ioException.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onTrackInfoReady(pendingItem, TrackInfo2.empty(), null);
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataLoader loader = new MetadataLoader(listener);
                            trackInfoTask = loader;
                            loader.execute(pendingItem.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }

                break;

        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * is about to show; repeat defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int defaultId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(defaultId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                int defaultId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        defaultId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        defaultId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem item = submenu.findItem(defaultId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestWriteStorageThen; on a grant the remembered row is set as that
     * sound. Other codes go to the base class. The pending state is cleared after every result,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        int type = -1;
        switch (requestCode) {
            case 1:
                type = RingtoneManager.TYPE_RINGTONE;
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, type);
                }
                break;

            case 2:
                type = RingtoneManager.TYPE_NOTIFICATION;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, type);
                }
                break;

            case 3:
                type = RingtoneManager.TYPE_ALARM;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, type);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed: ads are refreshed first, then an EXPANDED status
     * expands again and a SAVED one reloads with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audio594627_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000 /*1 day*/);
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
     * Marks that an instance is being retained across a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is read from the live dialog and
     * written only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", trackTitleText);
    }

    /**
     * Binds the service once per start with a START action, with bindRequested guarding against a
     * second bind, registers the three local receivers if they are not already registered, and
     * refreshes the controls. onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev897117.app1034306.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The filter matches the five AudioService broadcast actions.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED");

            intentFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED");

            intentFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED");

            intentFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            // We listen for broadcasts from the AudioService to update the
            // UI accordingly.
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            // We listen for broadcasts from the SetRingtoneService to update the
            // UI accordingly.
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The filter matches the five playlist manager results that PlaylistManagerReceiver
            // tests for.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev897117.app1034306.Audio594627.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.mivorio.dev897117.app1034306.Audio594627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            intentFilter.addAction("com.mivorio.dev897117.app1034306.Audio594627.PlaylistManager.broadcast.PLAYLIST_SAVED");

            intentFilter.addAction("com.mivorio.dev897117.app1034306.Audio594627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            intentFilter.addAction("com.mivorio.dev897117.app1034306.Audio594627.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            // We listen for broadcasts from the playlist manager to update the
            // UI accordingly.
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }

        updatePlaybackControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters the receivers, then drops cached views and stops the
     * refresh and blink animations.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio594627_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared views are found again on next use; a null seekBar also ends the progressRunnable
        // chain at its next tick.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        resetBlink();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A broadcast is ignored unless the service is playing this screen's playlist. STATE_CHANGED
     * updates buttons, blink, seek bar and title per state and then redraws the list;
     * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.STATE");
                intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since valueOf throws
                // otherwise.
                switch (AudioService.PlaybackState.valueOf(state)) {

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        resetBlink();
                        // The title is blanked unless it is already the no_track placeholder.
                        if (trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track))) {
                            String title = "";
                            setTrackTitleText(title);
                        }
                        break;

                    case Playing:
                        updatePlaybackControls();
                        updatePlayPauseVisibility(true);
                        resetBlink();
                        break;

                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinkTicker != null) {
                            blinkTicker.start();
                        }
                        break;

                    // Preparing already shows the pause button, the service's now-playing text and
                    // a zero position before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Redrawn after every state change so rows rebind to the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED".equals(action)) {
                // Acts only while the seek bar is cached, that is between updatePlaybackControls
                // and onStop.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder; with the service stopped and a real title
                // shown, a new text blanks the title instead.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && trackTitleText != null
                            && !trackTitleText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.mivorio.dev897117.app1034306.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitleText(error);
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

    /**
     * Handles the manager's results. LOADED and EXPANDED adopt the manager's playlist with the
     * current modes, sync it with the service and redraw; LOADED also saves it again and refreshes
     * controls and blink. NOT_LOADED falls back to expanding, and an ERROR_EXPANDING status stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev897117.app1034306.Audio594627.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old local playlist before it is replaced: true when the
                // service has none or holds this list, in which case the service is given the new
                // instance below.
                boolean restartPlayback = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        restartPlayback = true;
                    }
                }
                // Modes are read before the swap so the new list keeps the saved or current modes
                // instead of those it was loaded with.
                Playlist.RepeatMode reloadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode reloadedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio594627_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = reloadedRepeatMode;
                    playlist.shuffleMode = reloadedShuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (restartPlayback) {
                        // restartPlayback is true only with a non-null service, so this
                        // dereference is covered.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlaybackControls();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTicker != null) {
                                blinkTicker.start();
                            }
                        }
                    }

                }
            } else if ("com.mivorio.dev897117.app1034306.Audio594627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev897117.app1034306.Audio594627.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restartPlayback = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        restartPlayback = true;
                    }
                }
                Playlist.RepeatMode reloadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode reloadedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio594627_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = reloadedRepeatMode;
                    playlist.shuffleMode = reloadedShuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Stopped whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev897117.app1034306.Audio594627.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist is saved
            } else if ("com.mivorio.dev897117.app1034306.Audio594627.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is a PlaylistStatus name; only ERROR_EXPANDING has an effect
                // here.
                String status = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Background pass that reconciles cache records with files on disk and with the service's
     * playback state, returning a Boolean telling whether anything changed; onPostExecute then
     * redraws the list unless cancelled. The activity field must be set before execute, and the
     * pass reads the activity's fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio594627 activity;

        @Override
        protected Object doInBackground(Object... args) {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheDirty = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both preferences are read once per pass, so a change during the pass takes
                // effect on the next one.
                boolean allowCache = CachePreferences.isCacheEnabled();
                boolean downloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used, so no row counts
                    // as the current one.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // update cache flags/state using current cache info and actual downloaded files
                    // from the cache directory
                    for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            if (activity.cacheService.isInCache(uri)) {
                                // item already in the cache
                                CacheItem cacheInfo = activity.cacheService.getItem(uri);
                                // A pinned record whose file is gone, or with caching disabled, is
                                // unpinned. An unpinned DOWNLOADED record is pinned when its file
                                // exists and reset to NONE when not; both cases mark the pass
                                // dirty.
                                if (cacheInfo.pinned) {
                                    boolean fileIsCached = allowCache && isCachedFile(activity, cacheInfo.fileName);
                                    if (!fileIsCached) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        cacheDirty = true;
                                    }
                                } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileIsCached = allowCache && isCachedFile(activity, cacheInfo.fileName);
                                    if (fileIsCached) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheDirty = true;
                                }

                                // handle audio queueing state
                                CacheItem.CacheState state = cacheInfo.state;
                                // QUEUED items restart downloading when auto-download is on; a
                                // record still marked PLAYING or STREAMING that is not the
                                // service's current item of this list becomes STOPPED.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // restart download
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    cacheDirty = true;
                                }
                            }
                            // The current item's record takes STREAMING or PLAYING while the
                            // service plays and PAUSED while it is paused; other service states
                            // leave it unchanged.
                            if (samePlaylist && isCurrentItem) {
                                // reconcile cache service state with the state of the audio service
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setItemState(uri, state);
                                    cacheDirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    cacheDirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // update cache flags/state using current cache info and actual downloaded files
                    // from the cache directory
                    for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isInCache(uri)) {
                                // item already in the cache
                                CacheItem cacheInfo = activity.cacheService.getItem(uri);
                                if (cacheInfo.pinned) {
                                    boolean fileIsCached = allowCache
                                            && isCachedFile(activity, cacheInfo.fileName);
                                    if (fileIsCached) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheInfo.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileIsCached = allowCache
                                            && isCachedFile(activity, cacheInfo.fileName);
                                    if (fileIsCached) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheDirty = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return cacheDirty;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task leaves the list alone; otherwise the result is the Boolean from
            // doInBackground.
            if (!isCancelled()) {
                boolean cacheDirty = (Boolean) result;
                if (cacheDirty && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
