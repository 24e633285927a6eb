/*
 * Shows one audio playlist with play, pause, seek, shuffle and repeat controls, and drives
 * playback through a bound AudioService. Loading, expanding and saving the playlist are handed to
 * Audio594617_PlaylistManager through intents, and the results come back as local broadcasts.
 * onCreate either asks that manager for a cached playlist or builds one from resources. onStart
 * binds the service and registers three receivers, and onStop saves, unbinds and unregisters them
 * again. The service connection and the receivers share the playlist, audioService and statusText
 * fields and keep the seek bar, buttons and title in step with them. Permission prompts park their
 * action in pendingType and pendingIndex, and the track info dialog keeps its text in trackInfo
 * fields that survive recreation through the saved instance state.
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

import java.io.File;
import java.io.IOException;

/**
 * Activity for one audio playlist that is also the adapter's click and context-menu listener. It
 * has three outside partners: AudioService plays the tracks, AudioCacheService downloads them and
 * records each one's cache state, and the playlist manager service loads, expands and saves the
 * playlist file. The activity's methods work out which of these to call and then refresh the UI
 * from the results.
 */
public class Audio594617 extends MivorioActivity
        implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener
{
    // if the cached playlist file is older than this (in MILLISECONDS) then refresh
    private static final long CACHED_PLAYLIST_MAX_AGE_MILLISECS = 86400000;

    /**
     * Static, so one value is shared by every instance of this activity in the process.
     */
    private static boolean enabled = true;
    /**
     * Static ad policy shared by every instance; shouldShowAds asks it about the "none" placement.
     */
    private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();
    /**
     * Last controls background colour passed to applyColors; a value of -1 never overwrites it.
     */
    private int controlsBackgroundColor;

    /**
     * Lowercases the type name first, so the result is "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Ads are shown only when the shared adPolicy allows the "none" placement for this activity.
     */
    @Override
    protected final boolean shouldShowAds() { return adPolicy.isAllowed(this, "none"); }

    @Override
    public final String[] getActivityClasses() {
        // Reads the class list from a string-array resource, so changing the list needs no code
        // change.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        // The type string here matches the category that every Analytics.logEvent call in this
        // class uses.
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio594617_activity_title);
    }

    /**
     * Local (in-process) broadcast manager used to register and unregister all three receivers
     * below.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Receives playback broadcasts from AudioService; registered in onStart and set to null in
     * onStop so the next start registers it again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Receives the set-ringtone service's result broadcasts for the lifetime between onStart and
     * onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives the playlist manager's load, expand, save and error broadcasts between onStart and
     * onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache reconciliation task; onStop cancels it and clears this field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The inflated track info layout; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Index given to TrackNames.getName when no share text could be built; it starts at -1.
     */
    int lastIndex = -1;
    /**
     * Vertical scroll offset of the track info text; saved with the instance state and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Title text for the track info dialog; for a stream it can carry the current song on extra
     * lines.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status block (online state, listeners, bitrate) built in showTrackInfo; an
     * empty string hides that section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null after a restore means a fetch was in progress,
     * and onCreate treats this as pending track info.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * True while the track info dialog should be shown; cleared by its OK button or by cancelling
     * it.
     */
    boolean showingTrackInfo;
    /**
     * Running info-fetch task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URI equal to this value skips the stream info fetch in onPrepareDialog. It is
     * volatile because it can be read off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the manager service (a cached file or an expansion) rather
     * than being built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both the playlist and the service are ready.
     */
    private boolean autoPlayPending;

    @Override
    protected final void setContentLayout() {
        // The content view must be in place before onCreate looks up the stub, buttons and
        // recycler view.
        setContentView(R.layout.audio_main);
    }

    /**
     * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
     */
    private boolean retaining;

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Reloads the banner into the content ad container after the base refresh.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Playlist list; created in onCreate and assumed non-null by most methods after that.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to save and restore the first fully visible row across pauses.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu action whose expanded action view acts as the busy indicator; null until the
     * options menu exists or when refresh is removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to start the refresh animation before the menu existed;
     * onCreateOptionsMenu honours it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; set only for an expandable playlist.
     */
    private boolean needRefreshAction;

    /**
     * Collapses the action view and also drops any deferred start, so a menu built later does not
     * restart the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * If the menu is not built yet, the start is deferred through startProgressWhenReady and
     * carried out by onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Tints the control icons and texts. A color of -1 means "derive it from the toolbar theme".
     * Active controls use tintColor, while the shuffle and repeat indicators use the secondary
     * (inactive) colour, and their indicator methods later retint them to show the mode.
     */
    private void applyThemeColors(int color)
    {
        // For example, applyThemeColors(-1) with a toolbar theme set takes that theme's primary
        // text colour; with no toolbar theme, tintColor keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }

        // Falls back to tintColor when there is no toolbar theme, so the inactive indicators are
        // then tinted the same as the active controls.
        inactiveTintColor = tintColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), tintColor);
        }

        // Each view may be missing from the inflated controls layout, so every lookup is
        // null-checked before tinting.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(tintColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(tintColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start inactive; updateShuffleIndicator and updateRepeatIndicator give
        // them the active tint when their mode is on.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(tintColor);
        }
    }

    @Override
    protected final void applyColors(int backgroundColor, int color) {
        // A background of -1 leaves the controls background untouched; the foreground colour still
        // goes through applyThemeColors.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(color);
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. It looks
     * the seek bar up again each call because onStop sets the field to null.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only when a service is bound and it is playing this activity's
            // playlist; otherwise everything resets to zero and "no track".
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The service's duration becomes the seek bar range, so progress values are
                    // positions in the same units.
                    seekBar.setMax(audioService.getDuration());

                    // make sure the title is up to date
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        // The title is refreshed only when no view is cached yet, no status is
                        // set, or the "no track" text is showing, so a title set by a broadcast is
                        // not overwritten.
                        setTitleText(audioService.getNowPlayingText());
                    }

                    // A position of -1 means the service cannot report one; the bar then goes to 0
                    // and the time shows 0:00.
                    int seekPos = audioService.getPosition();
                    String timeStr = "0:00";
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        timeStr = TimeFormatter.format(seekPos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeStr);

                    // The total time uses the same -1 rule; when the service is playing,
                    // progressUpdater is posted after one second and keeps posting itself from
                    // then on.
                    int maxPos = audioService.getDuration();
                    timeStr = "0:00";
                    if (maxPos != -1) {
                        timeStr = TimeFormatter.format(maxPos);
                    }
                    setTotalTimeText(timeStr);

                    // if currently playing, start progress updates
                    if (audioService.isPlaying()) {
                        // update progress every second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // not playing
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. A user drag seeks only while this
                // playlist is playing, but the current time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Reaching this point means audioService is non-null (checked above), so isPlaying
                // can be called directly.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // no service or not playing this playlist
                seekBar.setEnabled(false);
                // Reset state shown when there is no service or another playlist is playing.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopTimeBlink();

                // recyclerView was set in onCreate; the list is refreshed so per-row playing marks
                // are cleared.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Makes the time visible again, because the blinker may have stopped while the view was
     * hidden.
     */
    private void stopTimeBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets up the controls and list, restores track info and refresh state after recreation, then
     * chooses how to obtain the playlist. It either asks the manager to load a cached one, or
     * builds one from resource arrays straight away, or, while the manager is already busy, waits
     * for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio594617_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub is given the controls layout; NO_ID lets the inflated root keep its own id,
            // which applyColors looks up as R.id.music_controls.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The field is normally null here; updatePlayPauseButtons uses the same lazy lookup.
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

        // No null check: the audio_main layout is expected to contain this list, and later methods
        // use it directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the list itself, so the RecyclerView can skip full relayouts.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the track info dialog was showing or a fetch was in progress before
        // recreation; it decides the cache max age below.
        boolean pendingTrackInfo;
        if (savedInstanceState != null)
        {
            pendingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = pendingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item here means the progress dialog was fetching info, so info is still
            // pending even if showingTrackInfo was false.
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                pendingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 (top) when no offset was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restores the title text that setTitleText stored; a null value leaves the title as
            // it is.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            // Restores the refresh-animation and menu flags so onCreateOptionsMenu rebuilds the
            // same menu.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            pendingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Extras are read only on first creation, so rotating the activity does not start the
        // requested track again.
        if (intent != null && savedInstanceState == null) {
            // -1 means no auto-play track; a value of 0 or more is played once the playlist and
            // the service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Starts a new playlist request only when the manager is not already loading or expanding
        // one; otherwise the running job's broadcast delivers the result.
        if (!Audio594617_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decides from the track types and file arrays whether this playlist needs the manager
            // service or can be built directly.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio594617_track_types, R.array.Audio594617_track_files);
            if (playlistExpandable) {
                // playlist expandable
                needRefreshAction = true;
                // Passes 0 instead of the 24-hour maximum age (86400000 ms) when the track info
                // dialog is showing or pending. For example, a first start with nothing pending
                // passes 86400000.
                loadPlaylist(!showingTrackInfo && !pendingTrackInfo ? CACHED_PLAYLIST_MAX_AGE_MILLISECS : 0);
            } else {
                // The non-expandable case builds the playlist on the main thread from the files,
                // titles, descriptions and types arrays and shows it immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Uses the same id that expandPlaylist builds from its folder and name.
                builder.id = "Audio594617/playlist_6";
                Playlist.PlaylistExpander tracks =
                    builder.addTracks(this, R.array.Audio594617_track_files,
                        R.array.Audio594617_track_titles,
                        R.array.Audio594617_track_descriptions,
                        R.array.Audio594617_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                // The shuffle and repeat modes come from saved preferences first (see
                // getShuffleMode and getRepeatMode).
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation, the restored playlistExpandable and needRefreshAction values are
            // kept instead of being recomputed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio594617_track_types, R.array.Audio594617_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the busy indicator while an expansion runs; PLAYLIST_EXPANDED or an expansion
            // error stops it.
            if (Audio594617_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation current at creation time.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the tint follow the toolbar theme until applyColors supplies a colour.
        applyThemeColors(-1);
    }

    private String statusText;
    private Playlist playlist;
    private CacheHolder pendingLoad;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Action (a CAN_* value) parked while a permission prompt or the settings screen is open; -1
     * means nothing is pending.
     */
    private int pendingType = -1;
    /**
     * Playlist index that goes with pendingType; both are reset to -1 together on every outcome.
     */
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so quick repeated toggles replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;
    /**
     * Default tint until applyThemeColors sets one; inactiveTintColor starts with the same value.
     */
    private int tintColor = -536870913;
    private int inactiveTintColor = -536870913;
    /**
     * True from onServiceConnected until onServiceDisconnected or an unbind in onStop.
     */
    private boolean serviceConnected = false;
    /**
     * Set when bindService is called, to stop onStart or playTrack from binding a second time
     * before the connection arrives.
     */
    private boolean bindPending = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Feature switches for the context-menu entries and the share action; onCreateItemContextMenu
     * and onContextItemSelected both check them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Created with the activity on the main thread, so posted runnables run there and can touch
     * views.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Service connection that adopts or supplies the playlist, starts any pending auto-play, and
     * syncs the indicators once AudioService is bound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder only carries a reference to the service; audioService is null-checked
            // before use below.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceConnected = true;
            updatePlaybackUi();

            // If this playlist is paused when the connection arrives, the blinking time shows the
            // paused state.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // An empty service takes this activity's playlist with its resume position at 0. If
            // the service already holds the same playlist, the activity takes the service's
            // instance so it sees the live position and state.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or zero-size service playlist counts as empty.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // just use the service playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The adapter gets the same instance so its rows show the service's
                        // current track.
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        // update the playlist view
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the intent wins over the generic auto-play of track 0;
                // both are consumed here so they run only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // autoPlayPending asks for the first track of the list.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed even without a playlist, because the modes can come from
            // preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceConnected = false;
        }
    };

    /**
     * Cache service connection: once bound, it selects the cache data file and merges this
     * playlist's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The file is selected before loadAndMerge, which reads CACHE_FILE into it.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge(CACHE_FILE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Any load waiting for the cache service is dropped when the connection is lost.
            pendingLoad = null;
        }
    };

    /**
     * Visibility used on the next blink tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Each time the Blinker runs this Runnable, the current time text switches between visible and
     * invisible; stopTimeBlink leaves it visible.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the time view has been looked up by setCurrentTimeText.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling progress tick: each run copies the service position to the seek bar and
     * time text, then posts itself again one second later only while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Read fresh from the service on each tick rather than from broadcasts.
                    int position = audioService.getPosition();

                    // -1 means no position is available; the time text then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        String timeStr = "0:00";
                        setCurrentTimeText(timeStr);
                    }

                    // update again in one second
                    if (audioService.isPlaying()) {
                        // A pause or stop ends the chain; updatePlaybackUi starts it again when
                        // playback resumes.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Below Android M, writing system settings needs no runtime grant, so the result is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Counts a device as having a phone unless TelephonyManager reports PHONE_TYPE_NONE; with no
     * TelephonyManager it answers true.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * Setting a system sound is refused unless external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        String mediaState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(mediaState);
    }

    /**
     * Asks the user to open the system write-settings screen. OK sends them there with
     * REQUEST_WRITE_SETTINGS, and onActivityResult resumes the parked action. Cancel, the negative
     * button or dismissing the dialog clears the parked action.
     */
    private void checkWriteSettingsPermission(int type, int index) {
        // Parked first, because the dialog answer arrives later through callbacks.
        pendingType = type;
        pendingIndex = index;

        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // ask the user to allow modifying system settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings entry for this application's own
                        // package.
                        intent.setData(Uri.parse("package:com.mivorio.dev897117.app1034306"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                    break;

                    default:
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                    break;
                }
            }
        };

        // Dismissing the dialog without a button clears the pending action, the same as Cancel.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };

        // The same click listener serves both buttons and tells them apart by the which value.
        showConfirmDialog(prompt, dialogClickListener, cancelListener);
    }


    /**
     * Needs WRITE_EXTERNAL_STORAGE before setting a system sound. If it is already granted, the
     * sound is set at once; otherwise a rationale dialog or the system prompt is shown. The CAN_*
     * action doubles as the permission request code, so onRequestPermissionsResult can tell which
     * sound type was asked for.
     */
    private void checkStoragePermissionAndSet(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        // Only a granted permission takes the direct path in the outer else branch.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog comes first if the user has already refused once; only OK there
            // leads on to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //request permission
                                String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                                // pendingType still holds the type parked above, so the request
                                // code matches the action; for example CAN_NOTIFY (2) later maps
                                // to TYPE_NOTIFICATION.
                                ActivityCompat.requestPermissions(Audio594617.this, permissions, pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;

                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showConfirmDialog(msg, dialogClickListener, cancelListener);
            } else {
                // request permission
                String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                // With no rationale needed, the system prompt is shown straight away, again using
                // the action as request code.
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        } else {
            // The three types map one-to-one onto RingtoneManager types; any other value sets
            // nothing.
            switch (type) {
                case CAN_RINGTONE:
                    setAsSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CAN_NOTIFY:
                    setAsSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CAN_ALARM:
                    setAsSystemSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // The pending state is cleared here because no callback will follow on this path.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid item, not a live stream, and
     * for ringtones a phone present. Only then is SetRingtoneService started with the item, the
     * playlist folder and the sound type. Each failure shows a long toast instead.
     */
    private void setAsSystemSound(int index, int type) {
        // Without mounted storage the only result is a toast that names the sound type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }
                if (selectedItem != null) {
                    // A live stream has no file to copy, so it cannot become a system sound.
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(Audio594617.this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // a ringtone can't be set on a device with no phone
                        Toast.makeText(Audio594617.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // start SetRingtoneService to set the ringtone/notification sound/alarm
                        Intent ringtonIntent = new Intent(Audio594617.this, SetRingtoneService.class);
                        // The service gets the item itself plus the playlist folder, which
                        // together locate the audio.
                        ringtonIntent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        ringtonIntent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtonIntent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_TYPE", type);
                        // The outcome comes back as a RINGTONE_SET or ERROR broadcast, which
                        // SetRingtoneReceiver is registered for.
                        startService(ringtonIntent);
                    }
                } else {
                    Toast.makeText(Audio594617.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio594617.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(Audio594617.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts. Only the ringtone,
     * notification and alarm types are accepted; any other value throws IllegalArgumentException.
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    private int displayRotation = -1;

    /**
     * Shows the mode on the shuffle button. SEQUENTIAL and any unknown mode use the shuffle icon
     * with the inactive tint; SHUFFLE only switches to the active tint and keeps whatever icon is
     * set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode in several places: the local playlist (reshuffled when turning
     * shuffle on), the service playlist even when it is a different one, the indicator, and the
     * saved preference. A toast is shown only when the text is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if ((playlist != null)) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reorders the local list right away.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // Done even when the service is playing another playlist, so the mode is the same
        // everywhere.
        if (servicePlaylist != null) {
            // update even if playing another playlist
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when there is no local playlist or its order
                // differs from the local one.
                if ((playlist == null) || (!servicePlaylist.hasSameOrder(this.playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // afterwards.
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Shows the repeat mode on its indicator: OFF and unknown modes show the plain repeat icon
     * with the inactive tint, ONE_TRACK shows the repeat-one icon with the active tint, and
     * ALL_TRACKS shows the plain icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch(repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the repeat mode to the service, then applies it to the local playlist, the indicator
     * and the saved preference, and finally shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The service takes the mode even when it is playing another playlist.
        if (audioService != null) {
            // update even if playing another playlist
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // Saved under REPEAT_MODE_KEY, which getRepeatMode reads before any other source.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Ignores null or empty text; the single Toast is created lazily with empty text and then
     * updated and shown.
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
     * Builds and shows an OK/Cancel confirmation. The caller's click listener must handle both
     * BUTTON_POSITIVE and BUTTON_NEGATIVE, and the cancel listener covers dismissal by back or an
     * outside touch.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(prompt).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Makes the index current in the local playlist, then asks AudioService to play that index if
     * both the adapter item and the service exist. The service is started and, when not yet
     * connected, bound as well; otherwise the controls are refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is taken from the adapter, so an index outside the shown rows depends on what
        // the adapter returns.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        // Without a bound service nothing plays; only the local current index has moved.
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);

            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            // The action comes from the service itself and the track index travels as an extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next setTitleText look it up again.
            titleView = null;
            // bindPending stops onStart from issuing a second bind before the connection callback
            // runs.
            if (!serviceConnected) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }


    /**
     * Shows exactly one of play and pause: pause only when playback is running on this playlist,
     * and play in every other case, including when another playlist is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the "listening to" text. A title gains a parenthesised list of the artist, album and
     * year it has; a remote item also gets its URI appended; an item without a title uses its URI.
     * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)".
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
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty.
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
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Here the title is never empty, so a remote item reads "Song (A, 1999) " followed
                // by the URI.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        // Even empty text goes through the listening_to format resource.
        return getString(R.string.listening_to, text);
    }

    /**
     * Loads one fetch result into the trackInfo fields and shows the info dialog. Stream status
     * comes from result and file tags from tags; either may be null. The task fields are cleared
     * immediately, but the dialog work is posted to mainHandler so it runs on the main thread
     * whatever thread delivers the result.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 result, final TrackInfo tags) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (mainHandler != null) {
            // Posted so that removeDialog and showDialog run on the main thread in the order
            // given.
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_ACTION_PROGRESS);
                    // The result is compared with TrackInfo2.empty() by reference, so only that
                    // instance counts as no data.
                    if ((result == null) || (result == TrackInfo2.empty())) {
                        // show the title alone, with no stream status
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The platform line separator puts each stream status item on its own line
                        // in the dialog.
                        String newLine = System.getProperty("line.separator");

                        // A non-empty current song is shown two lines under the item title.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // status == 0 is shown as offline; any other value as online.
                        int statusId = result.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online;

                        // Example layout: "online", then current and unique listeners, then peak,
                        // maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(statusId) + newLine +
                                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                                    getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                    getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                    getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // File tags are null for streams, so those three fields become empty strings
                    // and their dialog sections are hidden.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    // Each new result opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // brings the service playlist's position and state over to a newly loaded playlist
    private void assignPositions(Playlist newList) {
        // If the service playlist does not match the current one but is the same playlist as
        // newList, the service's current track is found in newList. The service's own index is
        // used if it still points at the playing item; otherwise a lookup by item and then by URI
        // is tried. An unrelated service playlist makes the method return with the service left
        // alone.
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service playlist matches the current activity playlist, no index is
                // transferred, but the state below is still copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newList)) {
                        return;
                    }
                    // Example: the service index 3 still holds the item being played, so index 3
                    // becomes current in newList.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or not valid in newList leaves its current index
                    // unchanged.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The playback state is copied only when the service had a playlist.
                newList.playbackState = audioService.getState();
            }
            // The service now holds newList with its resume position reset to 0, even when it had
            // no playlist before.
            audioService.setPlaylist(newList);
            audioService.resumePosition = 0;
        }
    }


    /**
     * Background task that compares this playlist's cache records with the files on disk and with
     * live playback. It unpins or resets entries whose file is gone, starts queued downloads, and
     * sets the playing, streaming, paused or stopped state. The result reports whether anything
     * changed so onPostExecute can refresh the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Must be assigned before execute; doInBackground uses it without a null check.
         */
        Audio594617 activity;

        /**
         * Work runs only when both a playlist and a bound cache service exist, and it stops early
         * once the task is cancelled.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean cacheChanged = false;

            // Cache switches are read once per run from CachePreferences.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // A track counts as current only if the service is playing this playlist;
                    // otherwise AudioItem.empty() is compared against each item.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Loops over every track until the task is cancelled.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrent = item.isSameItem(currentItem);
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned entry stays pinned only while caching is enabled and
                                // its named file exists; otherwise the pin is cleared.
                                if (cacheItem.pinned) {
                                    boolean inCache = cacheEnabled && (activity.cacheService != null)
                                        && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!inCache) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // the file may have been deleted from outside the app
                                    boolean inCache = cacheEnabled && (activity.cacheService != null)
                                        && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    // A downloaded entry whose file still exists is pinned; one
                                    // whose file is gone goes back to NONE. Both count as a
                                    // change.
                                    if (inCache) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                // A queued entry starts downloading when auto-download is on and
                                // the item is a downloadable non-stream.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && (!item.type.isLiveStream())) {
                                        // start downloading immediately
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark left on a track that is not the
                                    // current one of this playlist is reset to STOPPED.
                                    if (!playingThisPlaylist || !itemIsCurrent) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, and PAUSED while it is paused.
                            if (playingThisPlaylist && itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setItemState(uri,
                                        activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // not playing anything
                    int trackCount = activity.playlist.size();
                    // Without a service only the file checks run; pinned entries with their file
                    // and entries in other states skip the change flag through continue.
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean inCache = cacheEnabled && (activity.cacheService != null)
                                        && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!inCache) {
                                        activity.cacheService.setItemFlag(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Same file check as above: re-pin if the file is present,
                                    // reset to NONE if it is missing.
                                    boolean inCache = cacheEnabled && (activity.cacheService != null)
                                        && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (inCache) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return cacheChanged;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Refreshes the rows only when the task was not cancelled and at least one entry
            // changed.
            if (!isCancelled() && result && (activity.recyclerView != null)) {
                // at least one track's cache info changed
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() { }
    }


    /**
     * Track index from the launching intent; -1 means none, and it is reset to -1 once acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * Binds AudioService with a START action unless a bind is already connected or pending,
     * registers the three local receivers if they are not registered yet, and redraws the controls
     * from whatever state is known.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceConnected && !bindPending) {
            bindPending = true;
            // The intent names the service class explicitly, and binding with BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent startIntent = new Intent("com.mivorio.dev897117.app1034306.audio.action.START", null, this, AudioService.class);
            // Player type 0 is the value this activity sends with every start and play intent.
            startIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks keep one registration per receiver; onStop unregisters each one and sets
        // it to null.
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

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev897117.app1034306.Audio594617.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev897117.app1034306.Audio594617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev897117.app1034306.Audio594617.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev897117.app1034306.Audio594617.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev897117.app1034306.Audio594617.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // May run before the connection arrives; the controls then show the reset state until
        // onServiceConnected calls this again.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // save playlist state to cache
        if (playlistExpandable && !Audio594617_PlaylistManager.isSavingOrExpanding(this)) {
            // Saves through the manager unless it is already saving or expanding, in which case
            // that job writes the file.
            savePlaylist();
        }

        // Cancelling with interrupt stops the loop at its next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only an established connection is unbound; this also clears bindPending so onStart binds
        // again.
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These are set to null so the next start looks up fresh views.
        titleView = null;
        seekBar = null;
        // The animation is stopped here; onCreate restarts it while the manager is still
        // expanding.
        stopRefreshAnimation();
        stopTimeBlink();
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled so its result does not post to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        // The service reference is dropped here rather than in onServiceDisconnected.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Request codes are the CAN_* actions used in checkStoragePermissionAndSet. A grant applies
     * the sound to the parked pendingIndex; a denial or an empty result does nothing; other codes
     * go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CAN_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSystemSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CAN_NOTIFY:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSystemSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CAN_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSystemSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The parked action is cleared whatever the outcome.
        pendingType = -1;
        pendingIndex = -1;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen, a granted permission carries on to the storage check
        // with the parked action; otherwise the action is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must still be set; a cleared action is not resumed.
                if (pendingType != -1 && pendingIndex != -1) {
                    checkStoragePermissionAndSet(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices, such as a list position of -1, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getString(R.string.Audio594617_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio594617");
    }

    /**
     * The group id carries the action (CAN_*) and the item id carries the playlist index, as
     * onCreateItemContextMenu adds them. An id of -1 goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the playlist index, as added in onCreateItemContextMenu.
        int playlistIndex = item.getItemId();
        boolean notifyDataSetChanged = false;
        if (playlistIndex != -1) {
            switch(item.getGroupId()) {
                // All three sound types go through the same order: first the write-settings
                // permission, then the storage permission, then setAsSystemSound.
                case CAN_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(CAN_RINGTONE, playlistIndex);
                        } else {
                            checkWriteSettingsPermission(CAN_RINGTONE, playlistIndex);
                        }
                    }
                    break;

                case CAN_NOTIFY:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(CAN_NOTIFY, playlistIndex);
                        } else {
                            checkWriteSettingsPermission(CAN_NOTIFY, playlistIndex);
                        }
                    }
                    break;

                case CAN_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(CAN_ALARM, playlistIndex);
                        } else {
                            checkWriteSettingsPermission(CAN_ALARM, playlistIndex);
                        }
                    }
                    break;

                // Shares the item's "listening to" text as plain text, or shows a toast naming the
                // missing playlist or item.
                case CAN_SHARE:
                    if (shareContextEnabled) {
                        Intent shareIntent = null;

                        int errorId = -1;

                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(playlistIndex);
                            if (item1 != null) {
                                String trackName = buildNowPlayingText(item1);
                                // Falls back to the TrackNames name for lastIndex when the built
                                // text is empty.
                                if (trackName.length() == 0) {
                                    trackName = getString(R.string.listening_to, TrackNames.getName(Audio594617.this, lastIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                            } else {
                                errorId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorId = R.string.error_no_playlist;
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        } else {
                            Toast.makeText(Audio594617.this, errorId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // fetch that matches the item's kind.
                case CAN_SHOW_INFO:
                    {
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(playlistIndex);
                            if (item1 != null) {
                                gettingTrackInfoItem = item1;
                                showDialog(DIALOG_ACTION_PROGRESS);
                            }
                        }
                    }
                    break;

                case CAN_PLAY:
                case CAN_REPLAY:
                    playTrack(playlistIndex);
                    getEventName();
                    getString(R.string.Audio594617_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio594617");
                    break;

                // A pending PLAY intent for this track is handed to the download, together with a
                // pending LOAD intent for the playlist. Each gets its own code from
                // IdGenerator.next(), so the two PendingIntents do not replace each other.
                case CAN_START_TRACK_DOWNLOAD:
                    {
                        // The download only starts for a downloadable item that is not a live
                        // stream.
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(playlistIndex);
                            if ((item1 != null) && (item1.isDownloadable()) && (!item1.type.isLiveStream())) {
                                // Request code for the play PendingIntent that the download fires.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = item1.title;
                                Intent intent = new Intent("com.mivorio.dev897117.app1034306.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", playlistIndex);
                                intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_MANAGER_PREFIX", Audio594617_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.mivorio.dev897117.app1034306.extra.TITLE", title);
                                }
                                // The load intent gets its own IdGenerator code, so the two
                                // PendingIntents stay separate.
                                Intent loadPlaylistIntent = Audio594617_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                                intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                if (autoplayIntent != null) {
                                    // A bound cache service takes the download directly; otherwise
                                    // a DOWNLOAD intent with the same auto-play data starts the
                                    // service.
                                    if (cacheService != null) {
                                        cacheService.download(item1.uri, false, true, autoplayIntent);
                                    } else {
                                        intent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", item1.uri);
                                        intent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getString(R.string.Audio594617_activity_title);
                                    Analytics.logEvent("Audio", "Play", "Audio594617");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                // Download without auto-play: a direct call when the cache service is bound,
                // otherwise a DOWNLOAD intent with AUTOPLAY false.
                case CAN_START_BACKGROUND_DOWNLOAD:
                    {
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(playlistIndex);
                            if ((item1 != null) && item1.isDownloadable() && (!item1.type.isLiveStream())) {
                                if (cacheService == null) {
                                    Intent intent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    cacheService.downloadFile(item1.uri);
                                }
                            }
                        }
                    }
                    break;

                case CAN_CANCEL_DOWNLOAD:
                    {
                        // Cancelling needs the bound cache service; without it nothing happens.
                        if ((playlist != null) && (cacheService != null)) {
                            AudioItem item1 = playlist.getItem(playlistIndex);
                            if (item1 != null) {
                                cacheService.cancelDownload(item1.uri);
                            }
                        }
                    }
                    break;

                // Pause and stop act only when the chosen row is the current track of this
                // playlist in the service; for any other row they do nothing.
                case CAN_PAUSE:
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case CAN_STOP:
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // For the current track of this playlist this rewinds playback and clears the
                // saved progress; for any other row it only clears the stored progress. The list
                // is refreshed when either happened.
                case CAN_RESET:
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(playlistIndex), 0);
                            }
                            notifyDataSetChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(playlistIndex), 0);
                            notifyDataSetChanged = true;
                        }

                        if (notifyDataSetChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy so the track is played online again; without a bound
                // cache service this is done through a DELETE intent.
                case CAN_MAKE_AVAILABLE_ONLINE:
                    {
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(playlistIndex);
                            if (item1 != null) {
                                if (cacheService == null) {
                                    Intent intent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", item1.uri);
                                    startService(intent);
                                } else {
                                    cacheService.deleteItem(item1.uri);
                                }
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups are passed to the base class; every known group returns true
                    // below, even when its feature flag was off.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only a manager-backed playlist is resynced on restart: EXPANDED leads to another
        // expansion, SAVED reloads the file with the 24-hour maximum age.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio594617_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(CACHED_PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the first visible row and the playlist state so restoreListPosition can scroll
        // back to it later.
        saveListPosition();
        retaining = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // Retain the activity
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is handing its state to a new instance, as during a
        // configuration change.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // call base implementation
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info and menu state under the keys that onCreate reads back, so each key
     * string must be the same in both places.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // call base implementation
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the stored offset is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            // save scrolling position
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
     * Playlist cache file name, used by load, save, expand and the download's reload intent.
     */
    private static final String PLAYLIST_FILE = "Audio594617_playlist.json";
    /**
     * Per-playlist cache data merged by the cache service when it connects.
     */
    private static final String CACHE_FILE = "Audio594617_cache.dat";

    // ContextMenu groups
    private static final int CAN_RINGTONE = 1;
    /**
     * Each value is both a context-menu group id and, for the sound types, a permission request
     * code, so the values must stay distinct from each other and from REQUEST_WRITE_SETTINGS.
     */
    private static final int CAN_NOTIFY = 2;
    private static final int CAN_ALARM = 3;
    private static final int CAN_SHARE = 4;
    private static final int CAN_SHOW_INFO = 6;
    private static final int CAN_START_TRACK_DOWNLOAD = 11;
    private static final int CAN_START_BACKGROUND_DOWNLOAD = 12;
    private static final int CAN_CANCEL_DOWNLOAD = 13;
    private static final int CAN_PLAY = 14;
    private static final int CAN_REPLAY = 15;
    private static final int CAN_PAUSE = 16;
    private static final int CAN_STOP = 17;
    private static final int CAN_RESET = 18;
    private static final int CAN_MAKE_AVAILABLE_ONLINE = 19;

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for managed dialogs passed to showDialog; they are separate from the menu group ids.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_ACTION_PROGRESS = 3;

    /**
     * Creates each managed dialog once: an indeterminate progress dialog that cancels the fetch,
     * or the track info dialog around a freshly inflated layout. Any other id goes to the base
     * class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ACTION_PROGRESS:
                {
                    ProgressDialog messageDialog = new ProgressDialog(Audio594617.this);
                    dialog = messageDialog;
                    messageDialog.setMessage(getString(R.string.getting_track_info));
                    messageDialog.setIndeterminate(true);
                    messageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Cancelling the progress dialog only acts while a fetch task is
                            // recorded.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                removeDialog(DIALOG_ACTION_PROGRESS);
                            }
                        }
                    });
                }
                break;

            case DIALOG_SHOW_TRACK_INFO:
                    {
                        LayoutInflater oInflater = LayoutInflater.from(this);
                        // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState
                        // can read its scroll position.
                        trackInfoView = oInflater.inflate(R.layout.audio_track_info, null);
                        dialog = new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.audio_context_menu_track_info)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface di, int which)
                                    {
                                        // Both closing paths clear the flag, so the dialog is not
                                        // shown again after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public final void onCancel(DialogInterface di)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                            .create();
                    }
                    break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Runs before every showing: the info dialog is refilled from the trackInfo fields, and
        // the progress dialog starts the fetch for gettingTrackInfoItem.
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A null or empty title shows the "no title" text instead.
                        if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                            titleView.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleView.setText(trackInfoTitle);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section (heading, divider and text) is shown together when its text is
                    // non-empty and hidden together otherwise; the same pattern repeats for album,
                    // year, stream status and description.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {artistTextView.setText(trackInfoArtist); artistTextView.setVisibility(View.VISIBLE);}
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {albumTextView.setText(trackInfoAlbum); albumTextView.setVisibility(View.VISIBLE);}
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {yearTextView.setText(trackInfoYear); yearTextView.setVisibility(View.VISIBLE);}
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // Position the ScrollView at the saved location.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // post so that scrolling happens after layout
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // Applies the saved offset, which is 0 for a fresh result.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                    }
                }

                break;

            case DIALOG_ACTION_PROGRESS:
            {
                // The item recorded by the context-menu action or restored from the instance
                // state.
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams fetch stream info unless their URI equals lastBadHtml; in
                        // that case the dialog opens with only the title.
                        if (isNewHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            GotStreamTitlesListener callback = new GotStreamTitlesListener(item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            // TrackInfo2.empty() is the value showTrackInfo treats as no stream
                            // data.
                            showTrackInfo(item, TrackInfo2.empty(), null);
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        GotMetadataListener callback = new GotMetadataListener(item);
                        // Bundled assets are read through an asset file descriptor; other items go
                        // to MetadataLoader by URI.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String fullPath = item.uri;
                                // The asset path is the playlist folder plus the URI; without a
                                // playlist the folder "Audio594617" is used, and an empty folder
                                // leaves the URI unchanged. For example, folder "Audio594617" and
                                // URI "a.mp3" give "Audio594617/a.mp3".
                                String folder = (this.playlist != null) ? this.playlist.folder : "Audio594617";
                                if (folder != null && !"".equals(folder)) {
                                    fullPath = folder + "/" + item.uri;
                                }

                                task.execute(getAssets().openFd(fullPath));
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                // If the asset cannot be opened, the task is dropped and the
                                // dialog still opens with only the title.
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, TrackInfo2.empty(), null);
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataLoader task = new MetadataLoader(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed on a later pass of the
                    // main loop.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable()
                            {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_ACTION_PROGRESS);
                                }
                            });
                    }
                }
            }
            break;

            default:
            break;
        }
    }

    /**
     * Callback for the stream info fetch: passes the result as stream data with no file tags.
     */
    final class GotStreamTitlesListener implements StreamInfoTask.ItemListener
    {
        final AudioItem item;

        GotStreamTitlesListener(AudioItem anItem) {
            super();
            this.item = anItem;
        }

        /**
         * The result can be TrackInfo2.empty(), which showTrackInfo displays as the title alone.
         */
        @Override
        public void onLoaded(final TrackInfo2 result)
        {
            showTrackInfo(item, result, null);
        }
    }

    /**
     * Shows its item once the file metadata read ends: title and description, with its tags.
     */
    final class GotMetadataListener implements TrackInfoListener
    {
        final AudioItem item;

        GotMetadataListener(AudioItem anItem) {
            super();
            this.item = anItem;
        }

        @Override
        public void onTrackInfo(final TrackInfo result)
        {
            showTrackInfo(item, null, result);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the toolbar when enabled and removed from the menu when
        // not.
        if (shareActionEnabled) {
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

        // The refresh action exists only for manager-backed playlists; a start deferred by
        // startRefreshAnimation is carried out now that the item exists.
        if (this.needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Without a refresh item, startRefreshAnimation keeps deferring through its flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater together with the menu it has just filled.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                // Any mode other than SEQUENTIAL checks the "shuffle on" entry.
                MenuItem shuffleOn = shuffleMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleOn != null) {
                    shuffleOn.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int itemId;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                // ONE_TRACK and ALL_TRACKS check their own entries; any other mode checks "off".
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                }

                MenuItem modeOn = repeatMenu.findItem(itemId);
                if (modeOn != null) {
                    modeOn.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unhandled, including both shuffle items, also reach
        // super.onOptionsItemSelected.
        boolean handled = false;

        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()) {
            // Stop is sent to whatever the service is playing, even another playlist.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The repeat items do nothing, and are passed on to super, while there is no playlist.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // The shuffle items apply the mode with no toast and leave handled false.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            // Saves the scroll position, then forces a new expansion through the manager.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio594617_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio594617");
                handled = true;
                break;

            case R.id.share:
                {
                    // Prefers the service's now-playing text, ignoring the "no track" text, with a
                    // remote item's URI appended. Without a track it uses the current playlist
                    // item, and as a last resort the TrackNames name.
                    String trackName = "";
                    if ((audioService != null) && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();

                        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
                            trackName = getString(R.string.listening_to, nowPlaying);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();
                        // Only remote items add their URI to the shared text.
                        if ((currentItem != null) && currentItem.isRemote()) {
                            if (trackName.length() > 0) {
                                trackName += " ";
                            }
                            trackName += currentItem.uri;
                        }
                    } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        // use now playing string
                        trackName = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    if (trackName.length() == 0) {
                        trackName = getString(R.string.listening_to, TrackNames.getName(Audio594617.this, lastIndex));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, trackName);
                    startActivity(intent);
                }
                handled = true;
                break;

            // Only shows a toast; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Routes taps on the control buttons. Play, pause and stop send service actions; previous and
     * next go to the service when it plays this playlist and otherwise move the local cursor; the
     * indicators change modes and show a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the local playlist to the service before starting it, so the
                    // service plays this list even if it held another one.
                    audioService.setPlaylist(playlist);

                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts from the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio594617_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio594617");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While this playlist plays, the service changes track; otherwise only the local
                // selection moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio594617.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Moving manually uses the MANUAL advance reason, which Playlist.next
                    // receives.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio594617.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
                // with a toast each time.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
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

    /**
     * True for a non-null URI that differs from lastBadHtml; null is never new.
     */
    private boolean isNewHtml(String html)
    {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, but only while the service plays this
     * activity's playlist; broadcasts about any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // PlaybackState.valueOf needs the STATE extra to be one of its constant names; a
            // missing or unknown name throws.
            if ("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.STATE");
                intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    case Preparing:
                        // Preparing already shows pause and a zeroed position, before the track
                        // actually starts.
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been set to null in onStop, so it is looked up
                        // again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // only erase title if not already set
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            // The title is blanked only when it shows real text; "no track" stays
                            // as it is.
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi also restarts the once-a-second progress updates.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the current time.
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their per-track markers stay
                // current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra counts as position 0.
                    int seekPos = intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.NOW_PLAYING_TEXT");
                // An empty text becomes "no track"; while stopped, real text is blanked if a real
                // title is already showing.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);
            } else if ("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev897117.app1034306.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String msg = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTitleText(msg);
                }
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. An empty playlist with
     * the id and modes is published through setCurrentPlaylist first, and the intent carries the
     * array ids and the file name. The manager saves the result and broadcasts PLAYLIST_EXPANDED
     * or an error, which stops the animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594617.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio594617_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        String folder = "Audio594617";
        String name = folder + "/playlist_6";
        builder.id = name;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The local variable hides the field; the activity's own playlist is not replaced until
        // the broadcast arrives.
        Playlist playlist = builder.build();
        // Published through the manager's static field before the service starts, so the manager
        // finds it when it runs.
        Audio594617_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio594617_track_files);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio594617_track_titles);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio594617_track_descriptions);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio594617_track_types);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILE);
        // Asks the manager to write the expanded list to PLAYLIST_FILE afterwards.
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Uses the refresh action view as the busy indicator until the broadcast arrives.
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list: the adapter is created on first use with this activity as
     * all three listeners, and later calls only swap its playlist. It then restores the scroll
     * position and performs any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // first time
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this,
                this,
                this.playlist,
                R.layout.audio_list_row_audio594617));
        } else {
            // The same adapter is kept so its listeners and row layout stay in place.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved by saveListPosition, or to 0 when nothing was saved.
        restoreListPosition();

        if ((this.playlist != null) && (this.audioService != null)) {
            // Auto-play runs only if the service is stopped, or paused on another playlist; it
            // never interrupts this playlist. The request is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Same rule for the generic request, which plays track 0.
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void loadPlaylist(long maxAge)
    {
        // The manager reads PLAYLIST_FILE and answers with PLAYLIST_LOADED, or
        // PLAYLIST_NOT_LOADED, which leads to an expansion.
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594617.PlaylistManager.action.LOAD", null, this, Audio594617_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // Passed through unchanged to the manager; onCreate and onRestart choose the value.
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int playlistIndex) {
        // An invalid index or a missing playlist leaves the menu empty.
        if ((playlist != null) && (playlist.isValidIndex(playlistIndex))) {
            AudioItem audioItem = playlist.getItem(playlistIndex);

            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);

                // Every entry uses its action as group id and the playlist index as item id, which
                // is how onContextItemSelected decodes it.
                contextMenu.add(CAN_SHOW_INFO, playlistIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone.
            if (ringtoneEnabled && hasPhone()) {
                contextMenu.add(CAN_RINGTONE, playlistIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(CAN_NOTIFY, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(CAN_ALARM, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                contextMenu.add(CAN_SHARE, playlistIndex, 0, R.string.audio_context_menu_share);
            }

        }
    }

    private void savePlaylist()
    {
        // The playlist is published through the manager's static field before the service is
        // started, so the service saves this exact instance.
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594617.PlaylistManager.action.SAVE", null, this, Audio594617_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio594617_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The saved preference comes first. The playlist, the service and then SEQUENTIAL are used
     * only when no preferences object is available; a missing key reads as SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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
     * These keys live in the activity-private preferences written by saveListPosition, apart from
     * the player preferences file.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * Keys for the modes in the player preferences file from getPlayerPreferences.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // valueOf throws if the stored string is not a ShuffleMode constant name.
            return Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // Missing keys read as OFF; valueOf throws on an unknown stored name.
            return Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode, ending in OFF.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the first row when nothing was saved.
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if (this.layoutManager != null) {
            // NO_POSITION, for example with an empty list, is stored as row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        // The playback state and current index are stored beside the row whenever
                        // a playlist exists.
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's playlist
     * with the saved modes and carry the service's position over into it. NOT_LOADED starts an
     * expansion, and an ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // updateAudioService is decided before the field changes: the service had no playlist,
            // or held the same one as the old activity playlist.
            if ("com.mivorio.dev897117.app1034306.Audio594617.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // update the playlist view
                boolean updateAudioService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is read from the manager's static field, not from the intent.
                Playlist newList = Audio594617_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's track index and playback state are moved into the new list
                    // before it is shown.
                    Audio594617.this.assignPositions(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The list with its applied modes is written straight back through the
                    // manager.
                    savePlaylist();

                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Brings the controls up to date; a paused state on this playlist restarts the
                    // blink.
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev897117.app1034306.Audio594617.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // update the playlist view
                boolean updateAudioService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio594617_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Expansion follows the same adoption steps as a load, but does not save here,
                    // since the manager was asked to save after expanding.
                    Audio594617.this.assignPositions(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev897117.app1034306.Audio594617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable cached file, so the playlist is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev897117.app1034306.Audio594617.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev897117.app1034306.Audio594617.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must be a PlaylistStatus constant name; an unknown name
                    // makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
     * Named preferences file that holds the shuffle and repeat modes; it is separate from the
     * activity-private file used for the list position.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.mivorio.dev897117.app1034306.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Keeps the text in statusText, which is saved with the instance state and compared with "no
     * track" elsewhere, and then shows it. The view is looked up lazily because onStop clears the
     * cached reference.
     */
    private void setTitleText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Looks the view up lazily once and then keeps it; a missing view makes the call do nothing.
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
     * The blinker uses the view cached here, so it blinks only after this method has run at least
     * once.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * True only with a bound service whose playlist counts as the same playlist as this
     * activity's; most control decisions go through this check.
     */
    private boolean isPlayingThisPlaylist() { return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())); }

}
