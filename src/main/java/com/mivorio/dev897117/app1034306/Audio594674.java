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

public class Audio594674 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
    // Request codes
    private static final int RINGTONE_REQUEST = 1;
    /**
     * Codes 1 to 3 are used twice: as the sound choice passed through requestStoragePermission and
     * as the runtime permission request code, so onRequestPermissionsResult can map each back to a
     * RingtoneManager type without any other state.
     */
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;
    /**
     * Kept apart from 1 to 3 because onActivityResult only reacts to this code, which marks the
     * return from the system write-settings screen opened by requestWriteSettingsPermission.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Carries the list position in every play intent sent to the audio service; EXTRA_PLAYER_TYPE
     * is always put as 0 in this class.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev897117.app1034306.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE";

    // Dialog ids
    private static final class Dialogs {
        /**
         * Ids passed to showDialog and removeDialog and switched on in onCreateDialog and
         * onPrepareDialog; PROGRESS is shown first while a lookup runs and TRACK_INFO replaces it
         * once results arrive.
         */
        static final int TRACK_INFO = 2;
        static final int PROGRESS = 3;
    }

    private static boolean firstRun = true;
    /**
     * Static, so one AdPolicy serves every instance of this screen; shouldShowAds asks it for
     * permission each time.
     */
    private static AdPolicy adPolicy = new AdPolicy();

    /**
     * Background colour last applied to the controls strip by applyColors; it only changes when a
     * colour other than -1 is passed.
     */
    private int layoutColor;

    /**
     * The three receivers are created and registered in onStart only when null, and unregistered
     * and nulled in onStop, so null means "not registered".
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and set to null in onStop, which stops its per-track loop at the next isCancelled
     * check.
     */
    private PlaylistCacheTask cacheTask;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * The text last passed to setTrackTitle; it is saved and restored with instance state, and
     * updateControls and the stopped-state handler compare it with the no_track string to decide
     * whether to overwrite or clear the title.
     */
    private String statusText;
	/**
	 * Passed to TrackNames.getName to build the fallback share text when no track description is
	 * available.
	 */
	int currentIndex = -1;
	/**
	 * pendingPermissionRequest holds the sound request code and pendingPosition the list
	 * position; -1 in both means nothing is pending. Neither is kept in instance state.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both tints are replaced by applyThemeColors during onCreate; tintColor colours the main
     * controls and times, secondaryTint the inactive shuffle and repeat indicators.
     */
    private int tintColor = 0xDFFFFFFF;
    private int secondaryTint = 0xDFFFFFFF;
    /**
     * serviceBound is true between onServiceConnected and unbind or disconnect, while
     * bindRequested stops onStart and playTrack from calling bindService again while a bind is
     * already under way; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
	/**
	 * These flags gate both the creation of the context menu entries and the handling of the
	 * matching selections, so an entry that is hidden is also ignored if its id arrives.
	 */
	private boolean showSetRingtone = true;
	private boolean showSetNotification = true;
	private boolean showSetAlarm = true;
    /**
     * showShareItem controls the share entry of the per-track context menu, while showShareOption
     * controls the share action in the options menu.
     */
    private boolean showShareItem = true;
    private boolean showShareOption = true;

    // UI elements
    private boolean blinkVisible = false;
    /**
     * Created with no looper argument, so it is bound to the thread that constructs the activity;
     * lookup callbacks post through it so dialog and view work runs on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation of the default display, captured once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * The inflated content of the TRACK_INFO dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset, so both need onCreateDialog to have run first.
     */
    private View trackInfoView;

    // Track info
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold the content the TRACK_INFO dialog displays; each path that shows
     * the dialog fills them before showDialog, and they are saved and restored with instance state
     * so a recreated activity can rebuild the dialog unchanged.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track info loading
    AudioItem pendingTrackInfoItem;
    /**
     * The background lookup currently running for the progress dialog; set when a lookup starts,
     * cleared when results arrive, and cancelled by the dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the last stream URL whose info lookup failed, so isNewHtml makes later requests for it
     * skip the network; volatile makes a write from one thread visible to others, and it is saved
     * with instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays describe an expandable playlist; in that case the playlist comes
     * from the manager service, onStop saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayTrack comes from the launch intent extra "AutoPlayTrack", with -1 meaning nothing to
     * play; it and pendingAutoPlay are consumed once, by whichever of onServiceConnected and
     * refreshPlaylistAdapter first finds both a playlist and a service.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrack = -1;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * The playlist shown in the list; it can be replaced by a manager broadcast or, on connect, by
     * the service's own instance when both describe the same list.
     */
    private Playlist playlist;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and set back to null when that item
     * is removed; toggleRefreshProgress uses startProgressPending to defer showing progress until
     * the item exists.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressPending;
    /**
     * needRefreshAction decides whether the refresh item stays in the options menu; it is set when
     * the playlist is expandable and survives recreation through instance state.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment track info is ready to be shown until the dialog's OK or cancel; it
     * also decides whether onCreate loads the saved playlist with a zero max age.
     */
    boolean showingTrackInfo;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHolder interstitial;

    /**
     * Views cached on first lookup; seekBar and titleView are set to null in onStop and titleView
     * in playTrack, which forces the next lookup and, for the title, a refresh in updateControls.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    //region ### Service Connections ###############################################################

    // Service connection for audio service
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // On connect the binder's reference is read, the controls are refreshed, and the two
        // playlists are reconciled: a non-empty service playlist that is the same list replaces
        // ours so both share one instance, an empty or missing one receives ours, and a different
        // non-empty one is left as it is.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The reference can yield null, so the later steps each check audioService before
            // using it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateControls();

            // When the service is paused on this screen's playlist, the current time starts
            // blinking to mark the pause, just as the Paused broadcast does.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Check sync state of service and playlist
            if (playlist != null && audioService != null) {
                // Adopting the service's own instance keeps its current index and state visible in
                // the list without copying fields between two objects.
                Playlist p2 = audioService.getPlaylist();
                if (p2 != null && p2.size() != 0) {
                    if (playlist.isSamePlaylist(p2)) {
                        playlist = p2;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        // The adapter is pointed at the adopted instance too, otherwise rows would
                        // still render the replaced playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p2);
                        }
                    }
                } else {
                    // The service had no playlist or an empty one, so this screen's playlist is
                    // handed over without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the launch intent wins over a plain auto-play of track 0;
                // both flags are cleared so the play happens only once, and they stay set when
                // playlist is still null so refreshPlaylistAdapter can run it later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators are redrawn from getShuffleMode and getRepeatMode, which read the
            // preference store first and only fall back to the playlist or service when no store
            // is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value, and the next onStart
            // binds again once onStop has reset bindRequested.
            serviceBound = false;
        }
    };

    // Service connection for audio cache service
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Cast the IBinder and get the AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            // Unlike the audio connection, this one is not null-checked before selectFile and
            // loadAndMerge are called on it.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            AudioCacheService audioCacheService = Audio594674.this.audioCacheService;
            // The shared cache file is selected first and the file named for this screen is merged
            // after it, in this order.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio594674_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // The interstitial holder is dropped along with the connection.
            interstitial = null;
        }
    };

    //endregion

    //### Progress Blinker ##########################################################################

    private Blinker progressBlinker = new Blinker(new Runnable() {
        // Each run flips the current-time view between visible and invisible, so repeated runs
        // make it blink; blinkVisible holds the state for the next run and showTitleText stops the
        // blinking and forces the view visible.
        @Override
        public void run() {
            TextView currentTime = Audio594674.this.currentTimeView;
            if (currentTime != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTime.setVisibility(visibility);
                Audio594674.this.blinkVisible = !Audio594674.this.blinkVisible;
            }
        }
    });

    //region ### Progress Updater ###################################################################

    private Runnable progressUpdater = new Runnable() {
        // Each run copies the service position into the seek bar and current-time label, then
        // reposts itself 1000 ms later only while the service is playing, so the chain ends by
        // itself on pause or stop and updateControls or the Playing broadcast restarts it.
        @Override
        public void run() {
            final Audio594674 activity = Audio594674.this;
            AudioService audioService = activity.audioService;
            if (audioService != null) {
                SeekBar seek = activity.seekBar;

                if (seek != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, so the label shows "0:00"
                    // instead of a formatted time.
                    if (pos != -1) {
                        seek.setProgress(pos);
                        activity.setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seek.setProgress(pos);
                        activity.setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seek.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    //endregion

    //region ### Control Updates    ###################################################################

    private void toggleRefreshProgress() {
        // When the menu is not built yet, the request is remembered in startProgressPending and
        // onCreateOptionsMenu replays it once the refresh item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void hideRefreshProgress() {
        // startProgressPending is cleared even when there is no menu item, so a menu built later
        // does not show progress for a refresh that has already ended.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressPending = false;
    }

    /**
     * Brings the whole control strip in line with the service: the seek bar is looked up again on
     * each call, and the live branch is taken only when the service is bound and playing this
     * screen's playlist, otherwise every control is reset to an idle state.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            int titleResId = R.string.no_track;

            // Live branch: the seek range becomes the track duration, the title and both time
            // labels are filled in, and the once-a-second updater starts if playback is running.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status is known,
                    // or it still reads no_track, so an error or broadcast title is not
                    // overwritten; playTrack clears titleView to force this refresh after a new
                    // track starts.
                    if (titleView == null || statusText == null || statusText.equals(getString(titleResId))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Get the current time
                    String timeStr = "0:00";
                    int pos = audioService.getPosition();
                    // -1 from the service means "no position", so the bar is set to 0 and the
                    // label stays "0:00"; any other value is shown formatted by TimeFormatter.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeStr = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }

					setCurrentTime(timeStr);

                    // Set the total time
                    timeStr = "0:00";
                    int total = audioService.getDuration();
                    // A duration of -1 leaves the total label at "0:00".
                    if (total != -1) {
                        timeStr = TimeFormatter.format(total);
                    }

                    setTotalTime(timeStr);

                    // Set timer for next update
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar ties the first update to the view's handler; the
                        // updater then reposts itself while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is attached on each call; only changes with fromUser true are
                // handled, so progress set by the updater or by broadcasts does not send seeks
                // back to the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Change current time indicator
                        if (fromUser) {
							if (audioService != null) {
                                // The seek is sent only while the service still plays this
                                // playlist, but the label follows the drag either way.
                                if (isPlayingPlaylist())
                                    audioService.seekTo(progress);

                                String timeStr = TimeFormatter.format(progress);
                                setCurrentTime(timeStr);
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

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle branch: no bound service or a different playlist, so the bar is disabled,
                // times read "0:00", the title shows no_track, blinking stops, and the list is
                // redrawn so playing-row markers disappear.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(titleResId));
                showTitleText();

                // Refresh the track list
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        // The playlist travels to the manager through the static setCurrentPlaylist rather than
        // the intent, so that call has to come before startService; the intent only names the
        // action and the JSON file.
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594674.PlaylistManager.action.SAVE",            null, this, Audio594674_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME",    "Audio594674_playlist.json");

        Audio594674_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void showTitleText() {
        // The blinker can leave the view invisible mid-cycle, so after stopping it the view is
        // forced visible again.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share line from an item: title, then album, artist and year in parentheses for
     * those that are non-empty, then the URI for remote items; with no title it uses the URI
     * alone, and the result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String desc = "";

        if (item != null) {
            String title = item.title;
            boolean hasTitle = title != null && title.length() > 0;

            if (hasTitle) {
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;

                // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
                // 1999)"; album "A" with artist "B" and no year gives "Song (A, B)"; only a year
                // gives "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";

                    if (hasAlbum) {
                        title = title + item.album;

                        if (hasArtist)
                            title += ", " + item.artist;

                        if (hasYear)
                            title += ", " + item.year;
                    } else if (hasArtist) {
                        title += item.artist;

                        if (hasYear)
                            title = title + ", " + item.year;
                    } else if (hasYear) {
                        title += item.year;
                    }

                    title += ")";
                }

                // Remote items also carry their URI after a space, for example "Song (Band) "
                // followed by the stream address.
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";

                    title += item.uri;
                }

                desc = title;
            } else {
                // Without a title, a non-empty URI is used on its own; with neither, the
                // description is empty but still formatted through listening_to.
                if (item.uri != null && item.uri.length() > 0) {
                    desc = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, desc);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved JSON playlist, passing the allowed age in
        // milliseconds; onCreate passes 0 when a track-info dialog is being restored and one day
        // otherwise, and the result returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594674.PlaylistManager.action.LOAD",            null, this, Audio594674_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME",    "Audio594674_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Called from a stream lookup callback; it drops the finished task at once, then posts the
     * dialog work to uiHandler so the progress dialog is removed and the info dialog shown on that
     * handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {

        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Dialogs.PROGRESS);

                    String shoutcastInfo;

                    // The != test compares references, so only the exact object returned by
                    // TrackInfo2.empty() counts as "no info"; the failure path in onPrepareDialog
                    // passes that object for this reason.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        // Format track info in a string
                        String crlf = System.getProperty("line.separator");

                        // With a current song, the title becomes the item title, a blank line,
                        // then the song, joined with the platform line separator.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf +
                                    crlf +
                                    trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines of stream statistics; a non-zero status picks the online text
                        // and zero picks offline.
                        shoutcastInfo = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + crlf +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + crlf +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + crlf +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    // Show dialog
                    trackInfoShoutcast = shoutcastInfo;
                    // A stream has no artist, album or year, so these are emptied and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog triggers onPrepareDialog, which reads the fields set above, so
                    // they must all be assigned first.
                    showDialog(Dialogs.TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any unlisted mode reset the shuffle icon and use the dimmer secondaryTint,
     * while SHUFFLE keeps the current drawable and uses the full tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int tint;
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = secondaryTint;
                    break;
                case SHUFFLE:
                    tint = tintColor;
                    break;
            }

            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist, then to the service's playlist, redraws
     * the indicator, stores the mode under PREF_SHUFFLE_MODE and shows the optional toast; a null
     * or empty message shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage){
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // This local shadows the field: from here on, playlist is the service's copy and
        // this.playlist the screen's own.
        Playlist playlist = null;
        if (audioService != null)
            playlist = audioService.getPlaylist();

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is reshuffled only when its order differs from the screen's
                // list, so when both already share an order the list and the service stay in step.
                boolean bePlaylistsMatch = false;
                if (this.playlist != null) {
                    bePlaylistsMatch = playlist.hasSameOrder(this.playlist);
                }

                if (!bePlaylistsMatch)
                    playlist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences s = getPreferencesStore();
        if (s != null) {
            SharedPreferences.Editor editor = s.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                // commit writes synchronously, so a value read back through loadShuffleMode right
                // after this call is already the new one.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Picks the repeat icon and tint per mode: OFF shows the plain repeat icon dimmed, ONE_TRACK
     * the repeat-one icon at full tint, ALL_TRACKS the plain icon at full tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int tint;

            switch (repeatMode) {
                default:
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = secondaryTint;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = tintColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = tintColor;
                    break;
            }

            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated first and the screen's playlist second, then the indicator and the
     * stored preference; the options menu passes a null message so no toast appears there.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences s = getPreferencesStore();
        if (s != null) {
            SharedPreferences.Editor editor = s.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Both buttons share one click handler that tells them apart by the which argument, while back
     * or outside-tap dismissal goes to cancelHandler, so callers must reset state in both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is made visible; pause shows only when the service is playing
     * and it is this screen's playlist, so playback of another list shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    //endregion

    //region ### Helper Functions   ###################################################################

    private boolean isNewHtml(String currentHtml) {
        // False for a null URL and for the last URL whose lookup failed; for example, after a
        // failure on a stream address, asking again for that same address returns false and the
        // lookup is skipped.
        return currentHtml != null && !currentHtml.equals(lastBadHtml);
    }

    /**
     * requestCode (1 to 3) is reused as the permission request code.
     * position is the list index to set. Both are stored so the permission result can finish the
     * job.
     */
    private void requestStoragePermission(final int requestCode, final int position) {
        // Stored before any dialog or system prompt appears, because the rationale dialog and
        // onRequestPermissionsResult run later and read these fields instead of the arguments.
        pendingPermissionRequest = requestCode;
        pendingPosition = position;

        // With storage permission already granted the sound is set at once and the pending values
        // are cleared; otherwise the work resumes in onRequestPermissionsResult.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the explanation dialog comes first; OK
            // requests the permission with the stored code, and the other button or a cancel
            // clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio594674.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            }
                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingPosition = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPosition = -1;
                    }
                });

            } else {
                // No rationale needed, so the system prompt is requested directly with the sound
                // code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case RINGTONE_REQUEST:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPosition = -1;
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the one on screen instead
     * of queueing behind it.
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
     * Stores the pending sound request, then offers to open the system write-settings screen for
     * this app; the result arrives in onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION,
     * which continues into the storage step, while refusing or cancelling clears the pending
     * values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingPermissionRequest = requestCode;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: URI naming this application, so the settings screen opens on
                        // its own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev897117.app1034306"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    default:
                    {
                        pendingPermissionRequest = -1;
                        pendingPosition = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * The view is looked up only once and cached; a missing view makes the call do nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * A colour of -1 means "derive from the toolbar theme": tintColor becomes that theme's primary
     * text colour, and keeps its previous value if the theme attribute is missing; secondaryTint
     * is then derived from the theme's secondary text colour, or equals tintColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }

        secondaryTint = tintColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), tintColor);
        }

        // Transport buttons, title and time labels take tintColor, while the shuffle and repeat
        // indicators start with secondaryTint until updateShuffleIndicator and
        // updateRepeatIndicator choose per mode.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Validates in order (storage mounted, playlist present, index valid, item present, not a live
     * stream, a phone present for ringtones) and shows a toast for the first failure; otherwise
     * SetRingtoneService receives the item, folder and type, and reports back to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int position, int soundType) {
        boolean external = isStorageMounted();

        if (!external) {
            // soundTypeName throws for unknown types, but each caller passes one of the three
            // RingtoneManager constants it handles.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone needs a phone; notification and alarm sounds are allowed without
                    // one.
                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so saved state and later
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Makes position the playlist's current index, then, if the adapter has an item there and a
     * service exists, hands the playlist to the service and starts it with the play action and
     * that index; without a service nothing plays.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra(EXTRA_TRACK_INDEX, position);
            startService(i);

            // Clearing the cached title view makes updateControls refresh the title for the new
            // track.
            titleView = null;
            // Remind ourselves that we've requested binding (so maybe we don't re-request)
            if (!serviceBound) {
                bindRequested = true;
                // Bind to the audio service
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int soundType) {
        int typeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(typeName);
    }

    //endregion

    //region ### Event Tracking     ###################################################################

    private static String eventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() +
                "_event";
    }

    //endregion

    //region ### Event Handlers      ###################################################################

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as -1, are ignored before anything is played or logged.
        if (position < 0)
            return;

        playTrack(position);

        final String eventName = eventName();
        final String eventId = getString(R.string.Audio594674_activity_title);
        // Records a play with category "Audio", action "Play" and this screen's label.
        Analytics.logEvent("Audio", "Play", "Audio594674");
    }

    //endregion

    //region ### Playlist Management ################################################################

    private void expandPlaylist()
    {
        // Starts an expansion: an empty playlist with this screen's id and current modes is stored
        // as the manager's current playlist, the manager fills it from the four resource arrays,
        // saves it to the JSON file, and replies with PLAYLIST_EXPANDED or ERROR while refresh
        // progress is shown.
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594674.PlaylistManager.action.EXPAND",    null,    getApplicationContext(), Audio594674_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id    = "Audio594674/playlist_62";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode  = getShuffleMode();
        builder.repeatMode    = getRepeatMode();
        builder.ownerClassName       = getClass().getName();
        // A local list; the field playlist is replaced only when the PLAYLIST_EXPANDED broadcast
        // arrives.
        Playlist playlist = builder.build();

        Audio594674_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio594674_track_files     );
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio594674_track_titles    );
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio594674_track_descriptions);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio594674_track_types     );

        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME",
                "Audio594674_playlist.json"        );

        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The matching hideRefreshProgress runs on PLAYLIST_EXPANDED or on an ERROR_EXPANDING
        // status.
        toggleRefreshProgress();
    }

    private void refreshPlaylistAdapter() {
        // Creates the adapter on first use, with this activity as context, context-menu listener
        // and click listener, and afterwards only swaps its playlist; it then restores the scroll
        // position and runs any pending auto-play.
        if (trackList == null) return;

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio594674));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListScroll();

        // Auto-play waits for both a playlist and a service; when either is missing the flags stay
        // set for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different list;
                // for example, a service paused on this same list keeps its pause, and
                // autoPlayTrack is reset to -1 anyway so it is not retried.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns before clearing pendingAutoPlay.
                return;
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Prepares a newly loaded playlist to take over from the service's: callers assign it to the
     * playlist field first, so matches compares the service list with the new one; if those differ
     * and the two lists are not the same one, the service is left alone and nothing else happens.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(playlist)) {
                    // Leave the service alone unless it plays the same list
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only when it still points at the item the
                    // service reports as current; otherwise the current item is looked up in the
                    // new list by item and then by URI, for example index 3 being replaced by 5
                    // when the track moved.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem fullMetadata = audioService.getCurrentItem();
                        if (fullMetadata != null) {
                            trackIndex = newPlaylist.indexOf(fullMetadata);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(fullMetadata.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index that is -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The playback state is copied so the list and saveListState reflect the service
                // rather than a stale value.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached whenever the service had no playlist, or had one with equal contents or the
            // same list id. The resume position is reset so a stale one does not carry over to the
            // new list.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    //endregion

    //region ###  Loading & Saving  ########################################################################

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * The stored values are enum constant names read back with valueOf, so renaming a constant
     * makes the loaders throw IllegalArgumentException on values saved earlier.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    private SharedPreferences getPreferencesStore() {
        // A named preference file for the repeat and shuffle modes, separate from getPreferences,
        // which holds the scroll and track state.
        return getSharedPreferences("com.mivorio.dev897117.app1034306" +
                ".AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns OFF by default whenever the store exists, so the playlist,
        // service and OFF fallbacks apply only when no store is returned.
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

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: stored preference first, then playlist, then service, then
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences s = getPreferencesStore();
        if (s != null) {
            // A missing key yields OFF's name, so a first run reads OFF.
            repeatMode = Playlist.RepeatMode.valueOf(s.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences s = getPreferencesStore();
        if (s != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(s.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    private void restoreListScroll() {
        // Uses the activity's own preferences; a missing "listIndex" scrolls to 0.
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final int listIndex = sharedPreferences.getInt("listIndex", 0);

            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {

        if (trackLayoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which
            // is stored as 0.
            int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // The playlist's state and current index are stored alongside the scroll
                        // index, and commit writes them synchronously.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // The common gate for driving the service: true only when bound to a service whose
        // playlist isSamePlaylist reports as this screen's.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    //endregion

    //region ### Private Helpers    ###################################################################

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime write-settings grant, so the check passes.
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }

        return ok;
    }

    private boolean hasPhoneService() {
        TelephonyManager phone = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone = false;

        // Only PHONE_TYPE_NONE counts as having no phone; a null TelephonyManager is treated as
        // having one.
        if (phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = true;
        }

        return hasPhone;
    }

    private static boolean isStorageMounted() {
        // External storage must be in the MEDIA_MOUNTED state.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    //endregion

    // region ### Tasks              ###################################################################

    final class PlaylistCacheTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads; doInBackground dereferences it
         * without a null check, so it must be assigned before execute.
         */
        Audio594674 activity;

        /**
         * Walks the playlist and reconciles each cached entry's flags with the files on disk and,
         * when the service is known, with playback: queued downloads are started, stale playing
         * markers are cleared, and the current track gets its live state; it returns a Boolean
         * saying whether any row changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            String url;
            boolean listDirty = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepFiles = CachePreferences.isCacheEnabled();
                boolean enqueueDownloads = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    AudioItem currentTrack;
                    // When the service is on another list, each track is compared against
                    // AudioItem.empty() instead, and isPlaylistsMatch stays false for the whole
                    // loop.
                    boolean isPlaylistsMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (isPlaylistsMatch)
                        currentTrack = activity.audioService.getCurrentItem();
                    else
                        currentTrack = AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked before each track, so cancel in onStop ends the walk
                    // between tracks.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            url = track.uri;
                            boolean isCurrent = track.isSameItem(currentTrack);
                            if (activity.audioCacheService.isInCache(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned)
                                {
                                    // A pinned cache entry stays marked as downloaded only when
                                    // files are being kept and the named file still exists on
                                    // disk.
                                    if (!(keepFiles && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())))
                                    {
                                        // Not kept; mark as not downloaded
                                        activity.audioCacheService.setItemFlag(url, false);
                                        listDirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (keepFiles &&    (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))
                                    {
                                        // Show as downloaded
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        // Do not show as downloaded
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }

                                    listDirty = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded only when auto-download is on and
                                // the track is downloadable and not a live stream.
                                if (enqueueDownloads && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(track.uri);
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING marker on any row other than the
                                    // service's current track is reset to STOPPED.
                                    if (!isPlaylistsMatch || !isCurrent)
                                    {
                                        // Clear current track indicator
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        listDirty = true;
                                    }
                                }
                            }

                            // Only the current track of a matching list goes on to have its live
                            // state set.
                            if (!isPlaylistsMatch || !isCurrent)
                                continue;

                            // Check the playing state
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                            } else continue;

                            listDirty = true;
                        }
                    }
                } else {
                    // Without a bound audio service, only the pinned and downloaded flags are
                    // reconciled with the files on disk.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            url = track.uri;
                            if (activity.audioCacheService.isInCache(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned)
                                {
                                    // A pinned entry whose file is kept and present needs no
                                    // change, so the loop moves on.
                                    if (keepFiles &&    (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))
                                        continue;

                                    // Not kept; mark as not downloaded
                                    activity.audioCacheService.setItemFlag(url, false);
                                    listDirty = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))
                                    {
                                        // Show as downloaded
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        // Do not show as downloaded
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }

                                    listDirty = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }

            // Autoboxed to Boolean for onPostExecute.
            return listDirty;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled and at least one entry changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean listDirty = (Boolean) result;

            if (!isCancelled() && listDirty && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    //endregion

    //region ### Activity Overrides ###############################################################

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info) and the item id carries the list position, which onContextItemSelected reads back;
        // invalid positions get no menu entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone, matching the check in setAsSound.
            if (showSetRingtone && hasPhoneService())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (showSetNotification)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (showSetAlarm)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (showShareItem)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final String[]  getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio594674_activity_title);
    }

    /**
     * The policy is asked with the class name "none".
     */
    @Override
    protected final boolean shouldShowAds()
    {
        String        activityClass        = "none";

        return adPolicy.isAllowed(this, activityClass);
    }

    @Override
	protected  final void setContentLayout()
	{
        setContentView(R.layout.audio_main);
	}

	/**
	 * After the parent refresh, the banner is loaded again into the content ad layout.
	 */
	@Override
	public final void refreshAds() {
        super.refreshAds();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

    /**
     * A background of -1 leaves the controls strip as it is, while the text colour, including -1,
     * always goes through applyThemeColors.
     */
    @Override
    protected final void applyColors(int bkColor, int textColor)
    {
        if (bkColor != -1) {
            layoutColor = bkColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(layoutColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen's return is handled here: if writing is now allowed and a
        // request is pending, it continues into the storage-permission step with the stored
        // values; otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPosition = -1;
            }
        }

        // super still runs for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport buttons and indicators by view id; ids not listed are ignored.
     */
    @Override
	public void onClick(View v) {
		if (v != null) {
			final int resId = v.getId();
			if (resId == R.id.play)
			{
				// Play sends the screen's playlist to the service and starts it at the playlist's
				// current index, or 0 with no playlist; it does nothing until the service
				// connection from onStart has delivered audioService.
				if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex(): 0;
					i.putExtra(EXTRA_TRACK_INDEX, trackIndex);
					i.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(i);

                    final String eventName = eventName();
                    final String eventId = getString(R.string.Audio594674_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio594674");
				}
			} else if (resId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (resId == R.id.stop) {
                if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (resId == R.id.prev) {
                // When the service plays this list it moves the track itself; otherwise only the
                // playlist cursor moves and the rows are redrawn, so the highlight shifts without
                // starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (resId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (resId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE starting from the stored mode, and the
                // toast tells the user the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String toastMessage = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, toastMessage);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String toastMessage = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, toastMessage);
                }
            } else if (resId == R.id.indicator_repeat) {
                boolean repeat = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String toastMessage = "";

                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF; a
                // value outside these leaves repeat false and changes nothing.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toastMessage = getString(R.string.repeating_current_song);
                        repeat = true;
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastMessage = getString(R.string.repeating_all_songs);
                        repeat = true;
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        toastMessage = getString(R.string.repeat_is_off);
                        repeat = true;
                        break;
                }

                if (repeat) {
                    setRepeatMode(repeatMode, toastMessage);
                }
            }
		}
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
	    // The item id is the list position and the group id the action, as set up in
	    // onCreateItemContextMenu.
	    boolean selected = false;
	    int itemId = item.getItemId();

        // An item id of -1 is not handled here and goes straight to super.
        if (itemId != -1) {
            AudioItem audioItem;
            boolean success = false;

            // The sound actions (groups 1 to 3) first need write-settings access; without it the
            // settings screen detour runs, and onActivityResult resumes the storage step
            // afterwards.
            switch (item.getGroupId()) {
                case 1:   // Set as RingTone
                {
                    if (showSetRingtone) {
                        if (canWriteSettings()) {
                        	requestStoragePermission(RINGTONE_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST, itemId);
                        }
                    }
                    break;
                }
                case 2:   // Set as Notification sound
                {
                    if (showSetNotification) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST, itemId);
                        }
                    }
                    break;
                }
                case 3:   // Set as Alarm sound
                {
                    if (showSetAlarm) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(ALARM_REQUEST, itemId);
                        }
                    }
                    break;
                }
                case 4:   // Share
                {
                	if (showShareItem) {
                        Intent share = null;

                        // Share builds its text with describeTrack, with TrackNames as a fallback
                        // for empty text, and hands it to a text/plain ACTION_SEND chooser.
                        if (playlist != null) {
                            AudioItem audio = playlist.getItem(itemId);
                            if (audio != null) {
                                String shareText = describeTrack(audio);
                                if (shareText.length() == 0) {
                                    String name = TrackNames.getName(this, currentIndex);
                                    shareText = getString(R.string.listening_to, name);
                                }

                                share = new Intent(android.content.Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the chosen position and record the play.
                case 14:    // Play the track
                case 15:
                {
                    playTrack(itemId);

                    final String eventName = eventName();
                    final String eventId = getString(R.string.Audio594674_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio594674");
                    break;
                }
                case 16:    // Pause the playing track
                {
                    // Pause and stop act only when the chosen row is the current track of the list
                    // the service plays, so choosing them on another row does nothing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                }
                case 17:    // Stop the playing track
                {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                }
                case 18:    // Rewind the track to the start
                {
                    // Rewind seeks to 0 only on the track the service is playing; for any other
                    // row it clears the cached progress through the cache service, and the rows
                    // are redrawn only when something was done.
                    if (audioService != null && playlist != null) {

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            AudioCacheService service = audioCacheService;
                            if (service != null) {
                                String trackId = playlist.getUri(itemId);
                                service.setItemProgress(trackId, 0);
                            }

                            success = true;
                        } else {
                            AudioCacheService service = audioCacheService;
                            if (service != null) {
                                String trackId = playlist.getUri(itemId);
                                service.setItemProgress(trackId, 0);

                                success = true;
                            }
                        }

                        if (success) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 11:    // Download and play track
                {
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        // Only downloadable, non-live items can be downloaded and played.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code from IdGenerator keeps this PendingIntent
                            // distinct from earlier ones, because PendingIntent.getService returns
                            // the existing one when the request code and intent match.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent(
                                    "com.mivorio.dev897117.app1034306." +
                                    "audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);

                            playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

                            if (playlist != null)
                                playIntent.putExtra("com.mivorio.dev897117.app1034306.extra" +
                                        ".PLAYLIST_ID",     playlist.id);

                            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra" +
                                    ".PLAYLIST_MANAGER_PREFIX", Audio594674_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty())
                                playIntent.   putExtra("com.mivorio.dev897117.app1034306.extra" +
                                        ".TITLE",           title);

                            // The play intent carries a PendingIntent that reloads the saved
                            // playlist, with its own request code, so the service can restore the
                            // list when the download finishes.
                            Intent loadIntent =
                                    Audio594674_PlaylistManager.createLoadIntent(this,    "Audio594674_playlist.json");

                            PendingIntent loadPendingIntent = PendingIntent.getService(
                                    this, IdGenerator.next(),    loadIntent, 0);

                            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra" +
                                    ".PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // With a bound cache service the download is requested directly;
                                // otherwise a DOWNLOAD intent carries the URI, the auto-play flag
                                // and the same PendingIntent.
                                AudioCacheService service = audioCacheService;
                                if (service != null)
                                {
                                    service.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI",        audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY",              true);
                                    downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT",    pendingIntent);

                                    startService(downloadIntent);
                                }

                                final String eventName = eventName();
                                final String eventId = getString(R.string.Audio594674_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio594674");
                            } else {
                                // Shown when getService returns null and nothing is downloaded or
                                // logged.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12:    // Download only
                {
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            AudioCacheService service = audioCacheService;
                            // Same two routes as download-and-play, but the DOWNLOAD intent sets
                            // AUTOPLAY to false and carries no play intent.
                            if (service != null) {
                                service.downloadFile(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI",        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY",              false);

                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case 13:    // Cancel download
                {
                    // Cancelling needs the bound cache service; there is no intent route.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 19:    // Delete downloaded file
                {
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Deletion goes through the bound cache service or, failing that, a
                            // DELETE intent carrying the URI.
                            AudioCacheService service = audioCacheService;
                            if (service != null)
                            {
                                service.deleteItem(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.mivorio.dev897117.app1034306.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI",     audioItem.uri);

                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                case 6:     // View track info
                {
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The item is parked in pendingTrackInfoItem and the progress dialog
                            // shown; onPrepareDialog for PROGRESS picks it up and starts the
                            // lookup.
                            pendingTrackInfoItem = audioItem;
                            showDialog(Dialogs.PROGRESS);
                        }
                    }
                    break;
                }
                default:
                    // Unknown groups return the parent's answer directly and skip the selected
                    // flag.
                    return super.onContextItemSelected(item);
            }

            selected = true;
        }

	    // selected is true for every group handled above, even when its action ended in a toast or
	    // did nothing.
	    return selected || super.onContextItemSelected(item);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the controls, wires the buttons to onClick, sets up the list, restores dialog
		// and title state, then either starts a playlist load or builds the playlist directly,
		// before volume, ads, rotation and theme colours.
		super.onCreate(savedInstanceState);
		
	    localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio594674_activity_title);

        // With NO_ID as the inflated id, the inflated controls keep the id from their own layout.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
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

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Initialize the list
        trackList = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's size, so setHasFixedSize lets it skip relayout of
        // the whole list on item changes.
        trackList.setHasFixedSize(true);

        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        boolean wantCurrent = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml    = savedInstanceState.getString ("LastBad7Html");
            pendingTrackInfoItem  = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingTrackInfoItem means a lookup was under way; wantCurrent then asks for
            // the freshest playlist.
            wantCurrent     = pendingTrackInfoItem != null;
            trackInfoTitle      = savedInstanceState.getString ("TrackInfoTitle");
            trackInfoAlbum      = savedInstanceState.getString ("TrackInfoAlbum");
            trackInfoArtist     = savedInstanceState.getString ("TrackInfoArtist");
            trackInfoYear       = savedInstanceState.getString ("TrackInfoYear");
            trackInfoShoutcast  = savedInstanceState.getString ("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");
            trackInfoScrollY    = savedInstanceState.getInt    ("TrackInfoScrollY", 0);
            statusText    	  = savedInstanceState.getString ("StatusText");

            // The saved title is shown at once, before any service connection refreshes it.
            if (statusText != null)
            	setTrackTitle(statusText);

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        Intent intent = getIntent();
        // The launch intent is read only on first creation, so a recreated activity does not
        // auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification		= intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // If the manager is not already busy, expandability is decided here: expandable lists are
        // loaded from the manager and arrive by broadcast, others are built from the arrays and
        // shown straight away.
        if (!Audio594674_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio594674_track_types,
                    R.array.Audio594674_track_files);
			if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillis = 0;
                if (!showingTrackInfo && !wantCurrent) {
                    // 60 * 60 * 24 * 1000 is 86,400,000 milliseconds, one day; the load uses 0
                    // when a track-info dialog is showing or was being fetched.
                    maxAgeMillis = 60 * 60 * 24 * 1000;
                }

                loadPlaylist(maxAgeMillis);
			} else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id    = "Audio594674/playlist_62";
                builder     = builder.addTracks(this, R.array.Audio594674_track_files,
                        R.array.Audio594674_track_titles,
                        R.array.Audio594674_track_descriptions,
                        R.array.Audio594674_track_types);

                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode  = getShuffleMode();
                builder.repeatMode    = getRepeatMode();
                builder.ownerClassName       = getClass().getName();
                playlist         = builder.build();

                // Track list row listener and adapter
                refreshPlaylistAdapter();
            }
		} else {
			// The manager is busy, so expandability is recomputed only on a fresh start, and
			// progress is shown if it is expanding; the playlist arrives later by broadcast.
			if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio594674_track_types,
                        R.array.Audio594674_track_files);

                needRefreshAction = playlistExpandable;
			}

			if (Audio594674_PlaylistManager.isExpanding(this)) {
                toggleRefreshProgress();
            }
        }

		final int streamType = AudioManager.STREAM_MUSIC;
		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(streamType);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // Apply the toolbar theme colors
        applyThemeColors(-1);
	}

    /**
     * TRACK_INFO inflates the info layout, kept in trackInfoView, inside a dialog whose OK or
     * cancel clears showingTrackInfo; PROGRESS is an indeterminate spinner whose cancel stops the
     * running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            case Dialogs.TRACK_INFO:
                {
                    LayoutInflater factory = LayoutInflater.from(this);
                    final View view = factory.inflate(R.layout.audio_track_info, null);
                    trackInfoView = view;
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.audio_context_menu_track_info)
                        .setView(view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                    dlg = builder.create();
                }
                break;
            case Dialogs.PROGRESS:
                {
                    final ProgressDialog progress = new ProgressDialog(this);
                    progress.setMessage (
                            getString(R.string.getting_track_info));
                    progress.setIndeterminate(true);

                    DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cleanup and dismiss
                            if (trackInfoTask != null) {
                                // The dialog is removed rather than dismissed so the next
                                // showDialog builds a new one; the removal happens only when a
                                // task was running.
                                trackInfoTask.cancel(true);
                                trackInfoTask    = null;
                                pendingTrackInfoItem    = null;
                                removeDialog(Dialogs.PROGRESS);
                            }
                        }
                    };

                    progress.setOnCancelListener(onCancel);

                    dlg = progress;
                }
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareOption = null;
        if (showShareOption) {
            shareOption = menu.findItem(R.id.share);
            if (shareOption != null) {
                shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareOption != null) {
                    shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareOption.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                toggleRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.createOptionsMenu(inflater, menu);
	}

    @Override
    public void onDestroy()
    {
        // The lookup is cancelled so its callback does not show a dialog for a destroyed activity;
        // unbinding is left to onStop.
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
		Playlist.ShuffleMode sm;
        Playlist.RepeatMode rm;
        String infoText;

		switch (item.getItemId())
		{
			case R.id.refresh:
                 {
                    // The scroll state is saved before expanding so the list can return to the
                    // same place when the expanded playlist is attached.
                    saveListState();

                    expandPlaylist();

                    final String eventName = eventName();
                    final String eventId = getString(R.string.Audio594674_activity_title);
                    Analytics.logEvent("Audio", "Refresh", "Audio594674");
                }

                consumed = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.share:
            {
                infoText = "";
                // Share text comes first from the service's now-playing text (unless it is
                // no_track) plus the URI of a remote item, then from the playlist's current item,
                // and finally from TrackNames.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        infoText = getString(R.string.listening_to, title);

                    AudioItem metaData = audioService.getCurrentItem();
                    if (metaData != null)
                    {
                        if (metaData.isRemote())
                        {
                            String now = metaData.uri;
                            if (infoText.length() > 0)
                                infoText += " ";

                            infoText += now;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audio = playlist.getCurrentItem();
                    infoText = describeTrack(audio);
                }

                if (infoText.length() == 0) {
                    String name = TrackNames.getName(this, currentIndex);
                    infoText = getString(R.string.listening_to, name);
                }

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, infoText);

                startActivity(share);
                consumed = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                sm = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(sm, null);
                break;
            case R.id.shuffle_mode_on:
                sm = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(sm, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items are ignored while no playlist exists, and then fall through to
                // super.
                if (playlist != null) {
                    rm = Playlist.RepeatMode.OFF;
                    setRepeatMode(rm, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    rm = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(rm, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    rm = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(rm, null);
                    consumed = true;
                }
                break;
		}

		return consumed || super.onOptionsItemSelected(item);
	}

    @Override
    public void onPause() {
        super.onPause();

        // Scroll position and playback state are saved each time the activity pauses.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // Fills each section of the info dialog, showing heading, divider and text only when that
        // field is non-empty and hiding all three otherwise.
        if (id == Dialogs.TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView text = (TextView)	trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    final String noTitle = getString(R.string.track_has_no_title);
                    // An empty or missing title is shown as track_has_no_title.
                    String trinfoText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : noTitle;
                    text.setText(trinfoText);
                }

                text = (TextView)	trackInfoView.findViewById(R.id.shoutcast_text);
                View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View line = trackInfoView.findViewById(R.id.shoutcast_line);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                text = (TextView)	trackInfoView.findViewById(R.id.artist_text);
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                text = (TextView)	trackInfoView.findViewById(R.id.album_text);
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                text = (TextView)	trackInfoView.findViewById(R.id.year_text);
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                text = (TextView)	trackInfoView.findViewById(R.id.description_text);
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the new text is laid out;
                            // applied at once it would clamp to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        } else if (id == Dialogs.PROGRESS) {
            // Load the track info for the selected item
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Get stream info
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        StreamInfoTask.ItemListener listener = new StreamInfoTask.ItemListener() {
                            @Override
                            public void onLoaded(TrackInfo2 trackInfo) {
                                // A null result means the query failed; the URL is remembered and
                                // the exact empty() object is passed so showTrackInfo treats it as
                                // no info.
                                if (trackInfo == null) {
                                    // Remember the URL so it is not queried again
                                    lastBadHtml = audioItem.uri;
                                    trackInfo = TrackInfo2.empty();
                                }

                                showTrackInfo(audioItem, trackInfo);
                            }

                            // onLoaded(null) follows and shows the dialog, so only the URL is
                            // remembered here.
                            @Override
                            public void onError(String requestUrl, int code) {
                                lastBadHtml = requestUrl;
                            }
                        };

                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    } else {
                        // A URL that failed before gets an info dialog without stream statistics
                        // at once.
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                    return;
                }

                pendingTrackInfoItem = audioItem;

                // Get file metadata
                TrackInfoListener listener = new TrackInfoListener() {
                    // The callback clears the task state first, then posts to uiHandler to remove
                    // the progress dialog, fill the fields from the metadata (all blank when it is
                    // null) and show the info dialog.
                    @Override
                    public void onTrackInfo(final TrackInfo metadata) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(Dialogs.PROGRESS);

                                    trackInfoTitle = audioItem.title;
                                    trackInfoShoutcast = "";
                                    if (metadata != null) {
                                        trackInfoAlbum = metadata.album;
                                        trackInfoArtist = metadata.artist;
                                        trackInfoYear = metadata.year;
                                    } else {
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                    }

                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;

                                    showDialog(Dialogs.TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;

                    try {
                        String assetPath = audioItem.uri;
                        // Asset paths get the playlist folder, or "Audio594674" with no playlist,
                        // as a prefix; for example folder "music" and URI "a.mp3" give
                        // "music/a.mp3", while an empty folder leaves the URI as it is.
                        String folder = playlist != null ? playlist.folder : "Audio594674";
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }

                        AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        AssetFileDescriptor[] params = new AssetFileDescriptor[]{afd};
                        assetTask.execute(params);
                    } catch (IOException e) {
                        // If the asset cannot be opened, the lookup state is cleared and only the
                        // progress dialog is removed, so no info dialog appears.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(Dialogs.PROGRESS);
                                }
                            });
                        }
                    }
                    return;
                }

                MetadataLoader loader = new MetadataLoader(listener);
                trackInfoTask = loader;
                loader.execute(new String[]{audioItem.uri});
            } else {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(Dialogs.PROGRESS);
                        }
                    });
                }
            }
        }
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = null;
		Playlist.ShuffleMode sm;
		SubMenu smSubMenu;
		
		mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			smSubMenu = mi.getSubMenu();
			if (smSubMenu != null) {
				sm = getShuffleMode();
				mi = smSubMenu.findItem(sm == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (mi != null) 
					mi.setChecked(true);
			}
		}

        Playlist.RepeatMode rm;
        SubMenu rmSubMenu;
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            rmSubMenu = mi.getSubMenu();
            if (rmSubMenu != null) {
                int menuItemId = R.id.repeat_mode_off;
                rm = getRepeatMode();
                switch (rm) {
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

                mi = rmSubMenu.findItem(menuItemId);
                if (mi != null) 
					mi.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * The request code is the sound request code stored by requestStoragePermission, and
     * pendingPosition holds the list position. An empty grantResults means the request was
     * interrupted and counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean ok;
        switch (requestCode) {
            case RINGTONE_REQUEST: {
                ok = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (ok)
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);

                break;
            }
            case NOTIFICATION_REQUEST: {
                ok = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (ok)
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);

                break;
            }
            case ALARM_REQUEST: {
                ok = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (ok)
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);

                break;
            }

            // Unknown codes go to super, but the pending fields below are still cleared.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after every result, so a denied request must start again from the context menu.
        pendingPermissionRequest = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an EXPANDED status expands again, a
        // SAVED status reloads with a one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio594674_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = 60 * 60 * 24 * 1000;

                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a lookup is pending; onCreate treats its presence as "a lookup was
        // under way".
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // These keys must match the ones read in onCreate exactly, including "LastBad7Html".
        outState.putString ("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle",        trackInfoTitle);
        outState.putString("TrackInfoAlbum",        trackInfoAlbum);
        outState.putString("TrackInfoArtist",       trackInfoArtist);
        outState.putString("TrackInfoYear",         trackInfoYear);
        outState.putString("TrackInfoShoutcast",    trackInfoShoutcast);
        outState.putString("TrackInfoDescription",  trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString ("StatusText", statusText);
    }

    @Override
	public void onStart() {
		// Binds once per start, registers the three local receivers only if they are not already
		// registered, and refreshes the controls last so the screen is correct even before the
		// service connects.
		super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioServiceIntent = new Intent("com.mivorio.dev897117.app1034306.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
		if (audioReceiver == null)
		{
	        // Audio service broadcasts cover state, now-playing text, position, track change and
	        // errors, all handled in AudioServiceReceiver.
	        IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED"); 
            filter.addAction    ("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction    ("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED");
            filter.addAction    ("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED");
            filter.addAction    ("com.mivorio.dev897117.app1034306.broadcast.ERROR");
		    filter.addCategory  (Intent.CATEGORY_DEFAULT);
		    
		    audioReceiver = new AudioServiceReceiver();
	    	if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
	    	}
		}

	    if (ringtoneReceiver == null)
	    {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET"); 
	        filter.addAction("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
	        }
	    }

        if (playlistManagerReceiver == null)
        {
            // All five manager outcomes are delivered to one receiver, which tells them apart by
            // action.
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.Audio594674.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594674.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594674.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateControls();
	}

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, then
        // tears down in reverse of onStart: cache task, service binding and receivers.
        super.onStop();

        if (playlistExpandable && !Audio594674_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // Unbinds only after a completed connection and resets both flags so the next onStart
            // binds again.
            unbindService(audioServiceConnection);
            serviceBound    = false;
            bindRequested    = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver =  null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver =  null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next updateControls looks them up again, and progress
        // and blinking are stopped while the screen is hidden.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
        showTitleText();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //endregion

    //region ### BroadcastReceivers #################################################################

    /**
	 * Delegate for getting ringtone messages.
	 * 
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both outcomes are received so the service's broadcasts have a listener, but neither
         * changes the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String    action = intent.getAction();
            if ("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set; nothing to update
            } else if ("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR".equals(action)) {
                // Ringtone not set; nothing to update
            }
        }

    }
    
    /**
	 * Delegate for receiving messages from Playlist Manager
	 * 
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev897117.app1034306.Audio594674.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check sync state of service and playlist
                boolean allowSetTrack = false;
                // allowSetTrack stays false without a service, so the later hand-off never
                // dereferences a null service.
                if (audioService != null) {
                    Playlist playlist1 = audioService.getPlaylist();
                    // If service playlist already cleared, allow setting
                    if (playlist1 != null) {
                        // Compared with the old playlist, before the next lines replace it; a
                        // service with no playlist may always receive the new one.
                        allowSetTrack = playlist1.isSamePlaylist(playlist);
                    } else {
                        allowSetTrack = true;
                    }
                }

                // Reinstate playlist-specific stuff
                Playlist.RepeatMode    repeatMode    = getRepeatMode();
                Playlist.ShuffleMode    shuffleMode    = getShuffleMode();

                Playlist newPlaylist = Audio594674_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // The modes read from preferences overwrite the loaded ones, so the user's
                    // last choice wins over the file.
                    playlist.repeatMode    = repeatMode;
                    playlist.shuffleMode    = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Refresh the UI
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is saved again; the expanded path skips this because
                    // the manager saves after expanding.
                    savePlaylist();

                    if (allowSetTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateControls();

                    // As in onServiceConnected, a paused service on this list restarts the
                    // blinking time.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev897117.app1034306.Audio594674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev897117.app1034306.Audio594674.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check sync state of service and playlist
                boolean allowSetTrack = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // If service playlist already cleared, allow setting
                    if (servicePlaylist != null) {
                        allowSetTrack = servicePlaylist.isSamePlaylist(playlist);
                    } else {
                        allowSetTrack = true;
                    }
                }

                // Reinstate playlist-specific stuff
                Playlist.RepeatMode    repeatMode    = getRepeatMode();
                Playlist.ShuffleMode    shuffleMode    = getShuffleMode();

                Playlist newPlaylist = Audio594674_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode    = repeatMode;
                    playlist.shuffleMode    = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Refresh the UI
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (allowSetTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Progress is hidden after the expanded list is installed.
                hideRefreshProgress();
            } else if ("com.mivorio.dev897117.app1034306.Audio594674.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update once saved
            } else if ("com.mivorio.dev897117.app1034306.Audio594674.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Extract the enum
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }

    }
    
    /**
	 * Delegate for receiving messages from Audioservice
	 * 
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            boolean updateList = false;
            if ("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(key);
                switch (state) {
                    case Preparing:
                        // Preparing shows the new title, switches to the pause button, stops
                        // blinking and resets the progress to zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateList = true;
                        updatePlayPauseButtons(true);
                        showTitleText();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        updateList = true;
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showTitleText();
                        // A stopped service leaves an empty title unless no_track is already
                        // shown.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updateList = true;
                        // updateControls restarts the once-a-second updater now that playback
                        // runs.
                        updateControls();

                        updatePlayPauseButtons(true);
                        showTitleText();
                        break;
                    case Paused:
                        updateList = true;

                        // Paused shows the play button and starts blinking the current time.
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null)
                        	progressBlinker.start();
                        break;
                    default:
                        updateList = true;
                        break;
                }
            } else if ("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track, while a non-empty text that arrives when
                // the service is stopped and a title is still shown clears the title instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // If we're stopped but still show a title, clear it
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev897117.app1034306.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; a missing message leaves it
                // unchanged.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }

            // Only STATE_CHANGED sets updateList, so only state changes redraw the rows.
            if (updateList) {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
	}
	
	/**
	 * Delegate for receiving messages from AudioCacheService
	 * 
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
	}

    //endregion
}
