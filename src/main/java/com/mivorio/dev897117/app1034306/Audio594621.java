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
import java.util.concurrent.TimeUnit;

/**
 * This activity displays an audio list and allows tracks to be played.
 */
public class Audio594621 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    static private boolean debugEnabled = true;
    /**
     * Shared by every instance of this activity; shouldShowAds asks it, with the argument none,
     * whether banners may be shown.
     */
    static private MivorioActivity.AdPolicy startupChecker = new MivorioActivity.AdPolicy();

    /**
     * Background colour last applied to the controls panel by applyColors; a value of -1 passed
     * there leaves it unchanged.
     */
    private int bgColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation, and several handlers compare it with the no_track string to decide
     * whether a real title is showing before they overwrite it.
     */
    private String statusText;
    /**
     * Player service, set when playerConnection connects and cleared in onDestroy. The service
     * reference can come back null, so every use here checks it first.
     */
    private AudioService audioService;
    /**
     * Local broadcast receivers are created and registered in onStart only while their field is
     * null, then unregistered and nulled in onStop, so a null field means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection to reflect whether the cache service is connected.
     */
    private boolean cacheBound;
    /**
     * Cache service, null until cacheConnection connects. The context menu calls it directly when
     * present and otherwise sends the same request to it as an intent.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background cache reconciliation task; cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated when dialog 2 is first created;
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Index handed to TrackNames.getName when no share text can be built from an item; it starts
     * at -1.
     */
    int currentTrackIndex = -1;
    /**
     * Offset of the track info scroll view, captured on save and reapplied after the dialog's
     * description is filled.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog. showTrackInfo fills them, and they are saved and restored
     * with the instance state so dialog 2 can be rebuilt after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for dialog 3; set before that dialog is shown and
     * cleared once a result or failure arrives. A non-null value in saved state makes onCreate
     * request the playlist with a zero age limit.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Loader currently fetching track details; cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream item's URI by isNewHtml; a match skips the network fetch and shows
     * empty stream details. Declared volatile so a value written on one thread is seen by the
     * others; it is kept in saved state.
     */
    volatile String lastBadHtml;
    /**
     * When true and no specific track was requested, the first track is played once both the
     * playlist and the service exist; cleared after it is acted on.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, present only when needRefresh is true; null otherwise, in which case a
     * spinner request is deferred through progressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start it later; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action is offered; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefresh;

    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It picks between
     * loading through the manager and building the list in place, and gates saving on stop and
     * reloading on restart.
     */
    private boolean playlistExpandable;

    /**
     * True while dialog 2 is up; set by showTrackInfo, cleared by its OK button or by cancelling,
     * and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Action and track awaiting a permission result; -1 in either means nothing is pending. The
     * action value (1, 2 or 3) also serves as the permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Colours for the player controls and for the shuffle and repeat icons; applyThemeColors
     * replaces these defaults from the theme or from a supplied foreground colour.
     */
    private int accentColor = 0xdfffffff;
    private int iconTintColor = 0xdfffffff;

    /**
     * This activity's playlist. It may be swapped for the service's copy when the player connects,
     * or for the manager's copy when a load or expansion completes.
     */
    private Playlist playlist;
    private CacheHolder analyticsTracker;
    /**
     * serviceConnected is true from onServiceConnected until unbind or disconnect; bindRequested
     * is set when bindService is called so onStart and playTrack don't bind a second time before
     * the connection arrives. onStop resets both.
     */
    private boolean serviceConnected = false;
    private boolean bindRequested = false;
    /**
     * Views looked up lazily on first use; cleanUp nulls the seek bar and title view so they are
     * found again after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each switch gates its context menu entry or, for showShareAction, whether share is shown as
     * an always-visible toolbar action.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Phase of the blink cycle; flipped on each Blinker tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it from loader
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none. The first place
     * that checks it once the playlist and the service are both available consumes it and resets
     * it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the player service. On connect it refreshes the controls, resumes the pause blink,
     * settles which playlist copy the service and the list share, then runs any pending autoplay;
     * each step needs the service, so all run after audioService is assigned.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service comes through serviceRef and can be null; the checks below allow
            // for that.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            // Set before refreshPlayerUi so that playTrack, if reached below, refreshes the
            // controls instead of binding again.
            serviceConnected = true;

            // When the player is (re)connected, restore the player UI.
            refreshPlayerUi();

            if (audioService != null) {
                // If this playlist is paused in the player, blink the current time.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // If the service already holds this playlist, use its copy.
                Playlist p = audioService.getPlaylist();
                // An empty or missing service playlist counts as none, so ours is handed over. If
                // the service holds a different non-empty playlist, neither branch runs: the
                // service keeps playing it and this list stays separate.
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        // Every hand-over resets the resume position and turns auto-resume off, as
                        // playTrack and the menu actions do.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        // The cast assumes refreshPlaylistAdapter installed a PlaylistAdapter; the
                        // adapter is null until that method has run.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            // This will cause the track list to be repopulated...
                            adapter.setPlaylist(p);
                        }
                    }
                }
                else {
                    // Give the service this playlist...
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // A specific track takes precedence over the first-track request, and both flags
                // are cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    // If requested to autoplay a specific track...
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // If requested to autoplay the first track...
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update the shuffle and repeat indicators.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService and bindRequested keep their values.
            serviceConnected = false;
        }
    };
    /**
     * Receives the cache service, selects its data file and then asks it to load and merge this
     * activity's own cache file; disconnecting clears cacheBound and the tracker reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio594621_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            analyticsTracker = null;
        }
    };
    /**
     * Toggles the current time view on each tick, giving a blink while playback is paused. It is
     * started on pause and stopped by stopBlinking, which also forces the view visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service's position into the seek bar and time text once a second. It reposts
     * itself only while the service reports playing, so it ends on its own after a pause or stop;
     * refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar == null) return;

            int currentPosition = audioService.getPosition();
            // A position of -1 means none is available; the bar is given -1 and the text shows
            // 0:00.
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            }
            else {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Joins the parts into audio_event.
     */
    private static String getEventName() {
        return "audio" + "_" + "event";
    }

    /**
     * Builds the long-press menu for one track. Each entry's group id names the action and its
     * item id carries the track position, which onContextItemSelected reads back. A missing
     * playlist or invalid position yields an empty menu, and track info is offered only when the
     * item exists.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist == null) return;

        if (!playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only where the device reports phone service.
        if (showRingtoneMenu && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (showNotificationMenu) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmMenu) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareMenu) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Expands the refresh action to show its spinner, or, if the menu is not built yet, sets
     * progressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner() {
        boolean defer = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            defer = false;
        }

        progressWhenReady = defer;
    }

    /**
     * Collapses the refresh spinner if the item exists and drops any deferred request.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWhenReady = false;
    }

    /**
     * Reloads the banner into the content ad layout after the superclass refresh.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Both buttons are given onOk, so that listener sees BUTTON_POSITIVE or BUTTON_NEGATIVE and
     * must switch on the value; a dialog dismissed by cancelling goes to onCancel instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onOk, final DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onOk).setNegativeButton(android.R.string.cancel, onOk).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Null or empty text is ignored. The Toast is made once with empty text and then reused with
     * each new message.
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
     * Parks the action and track, then asks the user to open the system page where this app may be
     * allowed to change system settings. The page is started with request code 50 and
     * onActivityResult carries on from there; refusing or cancelling clears the parked values.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                            new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package scheme points the settings page at this app.
                        intent.setData(Uri.parse("package:com.mivorio.dev897117.app1034306"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancelled.
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Request code 50 is the return from the write-settings page. The grant is read back with
     * canWriteSettings rather than from resultCode; if it holds and both parked values are set,
     * the storage permission step runs next, and if it doesn't, the parked values are cleared.
     * Other codes go only to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermissionAndSet(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else {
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
     * Before API level M there is no runtime grant for system settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean can = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }

        return can;
    }

    /**
     * Request codes 1, 2 and 3 are the CONTEXT_RING, CONTEXT_NOTIFY and CONTEXT_ALARM values
     * passed by requestStoragePermissionAndSet. For example, a granted alarm pick on track 4
     * arrives as code 3 and calls setRingtone(4, TYPE_ALARM). A denial does nothing, and the
     * parked values are cleared after every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. If the service is
     * playing this playlist the bar is enabled and follows the service; otherwise everything
     * resets to a no-track state. The seek bar is looked up anew on each call because cleanUp
     * drops it, and without it nothing is updated.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // Max and progress use the service's position units, so the bar shows
                // getPosition out of getDuration.
                seekBar.setMax(audioService.getDuration());
                // The service's title replaces the shown one only when the title view is not
                // cached yet, no text is set, or the text is no_track, so an error message already
                // shown is kept.
                if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                // A duration of -1 means unknown and shows as 0:00.
                int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    setTotalTimeText(TimeFormatter.format(totalTime));
                }
                else {
                    setTotalTimeText("0:00");
                }
                // Starts the one-second poll; progressUpdater stops reposting once playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // A new listener is set on every call, replacing the previous one. Only user drags
            // act: the service seeks only if it still plays this playlist, but the time text
            // follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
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
        }
        else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Redraws the list so its rows reflect that this playlist is not the active one.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final boolean shouldShowAds() {
        // Banners appear only when startupChecker allows them for this activity.
        return startupChecker.isAllowed(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio594621_activity_title);
    }

    /**
     * Shows one of play and pause, whichever is found: pause when the flag is true and this
     * playlist is the one in the service, play otherwise. Another playlist playing therefore still
     * shows play here.
     */
    private void updatePlayPauseButtons(boolean selected) {
        selected = selected && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (selected) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (selected) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False whenever the service or the playlist is missing; otherwise isSamePlaylist decides.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Plays the tapped track and logs a Play event; negative positions are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) return;

        playTrack(position);

        // Log an analytics event.
        String eventName = getEventName();
        String label = getString(R.string.Audio594621_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio594621");
    }

    /**
     * Looks the view up on first use and silently skips the update when the layout lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total time.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Stops the blinker and forces the time visible, since a blink may have left it hidden; does
     * nothing if either is missing.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            // ...stop blinking...
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts a track through the service. The playlist's current index is set first, even if the
     * adapter has no item there. With an item and a service, the service gets this playlist with
     * resume reset and is started with the play action and track index; startService comes before
     * bindService so the service keeps running after the activity unbinds. Without a service
     * nothing plays.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);

                // The action string comes from the service instance, and the explicit class makes
                // the intent target that same service.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Dropping the cached view also makes the next refreshPlayerUi take the service's
                // title.
                trackTitleView = null;
                if (!serviceConnected) {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * statusText is updated even when no title view can be found.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Called from loader callbacks, possibly off the UI thread. The task fields are cleared at
     * once and the dialog work is posted to the handler: the progress dialog is removed, the
     * dialog fields are filled from the stream data, the file tags and the item, and dialog 2 is
     * shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo, final TrackInfo tags) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String fullTitle = "";
                    String details = "";
                    // TrackInfo2.empty() is compared by reference. That shared instance means "no
                    // stream data", and the title is the item's alone.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // For an item titled Radio and a song title Tune, the result is Radio, a
                        // blank line, then Tune; an empty song title leaves just Radio.
                        if (trackInfo.getSongTitle().length() > 0) {
                            fullTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        }
                        else {
                            fullTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // Any non-zero status counts as online.
                        sb.append(getString(trackInfo.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
                        details = sb.toString();
                    }
                    else {
                        fullTitle = item.title;
                    }

                    trackInfoTitle = fullTitle;
                    trackInfoShoutcast = details;
                    // Artist, album and year come from the file's tags and are blank for a stream;
                    // onPrepareDialog hides those sections when blank.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the accent colour; SEQUENTIAL and any other
     * value restore the shuffle icon in the plain icon tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator == null) {
            return;
        }

        switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to this playlist and to the service's copy, updates the indicator, stores
     * the mode name under PLAYLIST_MODE and shows the label if one is given. The service's copy is
     * shuffled only if hasSameOrder reports that it differs from this playlist, so a copy that
     * already matches is not shuffled a second time.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String label) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
            boolean shuffle = mode == Playlist.ShuffleMode.SHUFFLE;
            if (shuffle && playlist != null) {
                shuffle = !p.hasSameOrder(playlist);
            }
            if (shuffle) {
                p.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // commit writes synchronously, so getShuffleMode, which prefers this preference, sees the
        // new mode at once.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (label != null && label.length() > 0) {
            showToast(label);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS gets two colour filters in a row; the
     * accent filter set last is the one in effect, giving the accent tint on the plain repeat
     * icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }

        switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getAttrColor(Audio594621.this, R.attr.colorPrimary));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Pushes the mode to the service and to this playlist, updates the indicator, stores the name
     * under REPEAT_MODE and shows the label if one is given; menu picks pass null and show no
     * toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String label) {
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (label != null && label.length() > 0) {
            showToast(label);
        }
    }

    /**
     * Asks the manager service to build the playlist from the track resource arrays and save it to
     * the JSON file once expanded. The expander carries the current modes and this class's name;
     * the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status is received.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev897117.app1034306.Audio594621.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio594621_PlaylistManager.class);

        // Create a new playlist for the manager to expand.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio594621/playlist_10";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The expander is handed over through the static setCurrentPlaylist before startService, so the
        // manager finds it when the intent arrives.
        Audio594621_PlaylistManager.setCurrentPlaylist(expander.build());

        // Track resources.
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594621_track_files);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594621_track_titles);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594621_track_descriptions);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594621_track_types);

        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594621_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the age limit in milliseconds. The
     * reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
            "com.mivorio.dev897117.app1034306.Audio594621.PlaylistManager.action.LOAD", null, this, Audio594621_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594621_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first call and swapping the
     * playlist afterwards, then restores the saved scroll position and settles any pending
     * autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio594621));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Autoplay starts only if the service is stopped, or paused on a different playlist. For
        // example, with autoPlayTrack 2 and the service paused on this same playlist, nothing
        // plays but autoPlayTrack is still reset to -1. With no request at all the method returns
        // before clearing autoPlayPending.
        if (playlist != null && audioService != null) {
            boolean startPlaying = false;
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    startPlaying = true;
                }
                else if (audioService.isPaused()) {
                    if (!samePlaylist) {
                        startPlaying = true;
                    }
                }
                if (startPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    startPlaying = true;
                }
                else if (audioService.isPaused()) {
                    if (!samePlaylist) {
                        startPlaying = true;
                    }
                }
                if (startPlaying) {
                    playTrack(0);
                }
            }
            else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Reconciles a freshly loaded playlist with what the service holds, then hands it to the
     * service with resume reset. If the service's playlist neither matches this one nor is the
     * same playlist, nothing is handed over. If it is the same playlist in another form the
     * playing position is carried over, and in the matching and same-playlist cases the service's
     * playback state is copied in.
     */
    private void mergeWithServicePlaylist(Playlist p) {
        if (audioService != null && p != null) {
            Playlist ap = audioService.getPlaylist();
            if (ap != null) {
                Playlist.reset();

                if (!ap.matches(playlist)) {
                    if (!ap.isSamePlaylist(p)) {
                        return;
                    }

                    // It's the same playlist albeit expanded - restore the position.
                    int trackIndex = ap.getCurrentIndex();
                    // The service's index is trusted only if the item there is the one playing.
                    // Otherwise the playing item is searched for in the new list, first as an item
                    // and then by URI; for example, a playing track with URI b.mp3 at index 5 of
                    // the new list gives 5. If it is not found the index stays -1 and the current
                    // index is left alone.
                    if (trackIndex == -1 || !AudioItem.areSame(ap.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        trackIndex = -1;
                        if (currentItem != null) {
                            trackIndex = p.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = p.indexOfUri(currentItem.uri);
                            }
                        }
                    }
                    if (p.isValidIndex(trackIndex)) {
                        p.setCurrentIndex(trackIndex);
                    }
                }

                p.playbackState = audioService.getState();
            }
            audioService.setPlaylist(p);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Handles the control buttons. Play starts the playlist's current track, or track 0 with no
     * playlist; pause and stop send actions to the service. Previous and next go to the service
     * only while it plays this playlist; otherwise they move this playlist's own index and redraw,
     * or toast when there is no playlist.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) return;

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Log an analytics event.
                    String eventName = getEventName();
                    String label = getString(R.string.Audio594621_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio594621");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
                break;
            // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
            // each step.
            case R.id.indicator_repeat:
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
                }
                break;
        }
    }

    /**
     * Group ids of context menu actions, read by onContextItemSelected. CONTEXT_RING,
     * CONTEXT_NOTIFY and CONTEXT_ALARM also serve as permission request codes and as the parked
     * pending type.
     */
    static final int CONTEXT_RING = 1;
    static final int CONTEXT_NOTIFY = 2;
    static final int CONTEXT_ALARM = 3;
    static final int CONTEXT_SHARE = 4;
    static final int CONTEXT_TRACK_INFO = 6;
    static final int CONTEXT_CACHE_QUEUE = 11;
    static final int CONTEXT_CACHE_ADD = 12;
    static final int CONTEXT_CACHE_CANCEL = 13;
    static final int CONTEXT_CACHE_DELETE = 19;
    static final int CONTEXT_PLAY = 14;
    static final int CONTEXT_PLAYING_PLAY = 15;
    static final int CONTEXT_PAUSE = 16;
    static final int CONTEXT_STOP = 17;
    static final int CONTEXT_RESTART = 18;

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Items added by onCreateItemContextMenu use the track position as their id. An id of -1 marks
        // an item this activity didn't add, so it goes to the superclass untouched.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id says which action was picked, and the item id carries the track position,
        // as onCreateItemContextMenu sets them. The literal group values used there (1, 2, 3, 4, 6)
        // must stay equal to the CONTEXT_ constants, or picks land in the wrong case or fall
        // through to the superclass.
        int group = item.getGroupId();
        switch (group) {
            // Ringtone, notification and alarm picks share one path: if writing system settings is
            // already allowed, go to the storage permission step, otherwise ask for that first. A
            // pick whose menu switch is off is consumed and ignored.
            case CONTEXT_RING:
                if (!showRingtoneMenu) {
                    return true;
                }
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(CONTEXT_RING, trackIndex);
                }
                else {
                    requestWriteSettingsPermission(CONTEXT_RING, trackIndex);
                }
                break;
            case CONTEXT_NOTIFY:
                if (!showNotificationMenu) {
                    return true;
                }
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(CONTEXT_NOTIFY, trackIndex);
                }
                else {
                    requestWriteSettingsPermission(CONTEXT_NOTIFY, trackIndex);
                }
                break;
            case CONTEXT_ALARM:
                if (!showAlarmMenu) {
                    return true;
                }
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(CONTEXT_ALARM, trackIndex);
                }
                else {
                    requestWriteSettingsPermission(CONTEXT_ALARM, trackIndex);
                }
                break;
            // Shares a text description of the picked track through an ACTION_SEND plain-text
            // intent, or toasts when the playlist or the item is missing.
            case CONTEXT_SHARE:
                if (!showShareMenu) {
                    return true;
                }
                Intent sharingIntent = null;
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        String listenText = describeItem(item1);
                        // The fallback text names the track by currentTrackIndex rather than by
                        // the picked position.
                        if (listenText.length() == 0) {
                            String trackName = TrackNames.getName(this, currentTrackIndex);
                            listenText = getString(R.string.listening_to, trackName);
                        }
                        sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, listenText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (sharingIntent != null) {
                    startActivity(sharingIntent);
                }
                break;
            case CONTEXT_PLAY:
            case CONTEXT_PLAYING_PLAY:
                playTrack(trackIndex);

                // Log an analytics event.
                String eventName = getEventName();
                String label = getString(R.string.Audio594621_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio594621");
                break;
            // Stop and pause act only when the service plays this playlist and the picked row is
            // its current track; other rows are ignored.
            case CONTEXT_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_PAUSE:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Restarting the playing track seeks the service to zero and clears its stored
            // progress. For any other track only the stored progress is cleared, which needs the
            // cache service; without it nothing changes and the list is not redrawn.
            case CONTEXT_RESTART:
                if (audioService != null && playlist != null) {
                    boolean fromStart = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            // Reset the stored position.
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        fromStart = true;
                    }
                    else if (audioCacheService != null) {
                        // Reset the stored position.
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        fromStart = true;
                    }
                    if (fromStart) {
                        // Refresh the track list.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Dialog 3 is a progress dialog; its onPrepareDialog step starts the loader for the
            // item stored here.
            case CONTEXT_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        gettingTrackInfoItem = item1;
                        showDialog(3);
                    }
                }
                break;
            // Queues a download of a file track that starts playback when it finishes. The play
            // intent names the track index, playlist id, manager prefix and title, and carries a
            // PendingIntent for the manager's load action. Live streams and items that aren't
            // downloadable are skipped.
            case CONTEXT_CACHE_QUEUE:
                if (playlist != null) {
                    AudioItem queuedItem = playlist.getItem(trackIndex);
                    if (queuedItem != null && queuedItem.isDownloadable() && !queuedItem.type.isLiveStream()) {
                        // A fresh request code per PendingIntent keeps Android from returning an
                        // existing PendingIntent with the same code and a matching intent, whose
                        // older extras would be used instead.
                        int requestCode = IdGenerator.next();
                        Playlist ownPlaylist = playlist;
                        String title = queuedItem.title;
                        // Start AudioService to play the track when it's downloaded...
                        Intent playIntent = new Intent("com.mivorio.dev897117.app1034306.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                        if (ownPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_ID", ownPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio594621_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio594621_PlaylistManager.createLoadIntent(this, "Audio594621_playlist.json");
                        playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // With the cache service connected the download is requested directly;
                            // otherwise the same request, with autoplay on, goes to the cache
                            // service as an intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(queuedItem.uri, false, true, pendingPlay);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", queuedItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(cacheIntent);
                            }

                            // Log an analytics event.
                            getEventName();
                            getString(R.string.Audio594621_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio594621");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads the file for offline use without autoplay, directly or by intent, under
            // the same item checks as queueing.
            case CONTEXT_CACHE_ADD:
                if (playlist != null) {
                    AudioItem addedItem = playlist.getItem(trackIndex);
                    if (addedItem != null && addedItem.isDownloadable() && !addedItem.type.isLiveStream()) {
                        Intent cacheIntent = null;
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(addedItem.uri);
                        }
                        else {
                            cacheIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", addedItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", false);
                        }
                        if (cacheIntent != null) {
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the connected cache service; otherwise the pick is consumed with no
            // effect.
            case CONTEXT_CACHE_CANCEL:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cachedItem = playlist.getItem(trackIndex);
                    if (cachedItem != null) {
                        audioCacheService.cancelDownload(cachedItem.uri);
                    }
                }
                break;
            // Removes the cached copy, directly or by intent when the cache service is not
            // connected.
            case CONTEXT_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem deletedItem = playlist.getItem(trackIndex);
                    if (deletedItem != null) {
                        Intent intent = null;
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(deletedItem.uri);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", deletedItem.uri);
                        }
                        if (intent != null) {
                            startService(intent);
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
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for a ringtone, the device has phone service, toasting
     * the first failure. Then SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(
                R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            }
            else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
        else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second permission step. The action and track are parked first because the grant may arrive
     * later in onRequestPermissionsResult. When storage writing is not yet granted, a rationale
     * dialog may come first and the request uses the action value as its code. When it is granted,
     * the action maps at once to a RingtoneManager type, so CONTEXT_NOTIFY on track 7 calls
     * setRingtone(7, TYPE_NOTIFICATION), and the parked values are cleared.
     */
    private void requestStoragePermissionAndSet(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Explain to the user the reason for requesting the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio594621.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancelled.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else {
                // No explanation needed, we can request the permission straight-away.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            }
        }
        else {
            // Permission already granted.
            switch (type) {
                case CONTEXT_RING:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_NOTIFY:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_ALARM:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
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
     * Reports phone service unless the telephony manager says the phone type is NONE; a missing
     * manager counts as having service.
     */
    private boolean hasPhoneService() {
        TelephonyManager man = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (man != null) {
            if (man.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }

        return true;
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Sets up the controls and the list, restores saved dialog and title state, reads any autoplay
     * request and obtains the playlist. If the manager is idle, an expandable playlist is
     * requested from it and any other is built here; if the manager is busy, its broadcast
     * delivers the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio594621_activity_title);

        boolean restoredTrackInfo = false;

        // The controls layout replaces the stub; NO_ID keeps the inflated root's own id instead of
        // assigning a new one. If inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Declares that changes to the list's contents do not resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Saved state restores the track info dialog contents, the shown title and the menu flags
        // written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoredTrackInfo = true;
            }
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay request is read only on a fresh start, so recreation after a rotation does
        // not play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // With no manager work in flight, an expandable one is loaded, and expanded if
        // PLAYLIST_NOT_LOADED comes back. Otherwise it is built right here from the resource
        // arrays.
        if (!Audio594621_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio594621_track_types, R.array.Audio594621_track_files);
            if (playlistExpandable) {
                // Saved copies up to a day old are accepted; with track info being shown or
                // restored, the age limit is zero.
                long maxAge = TimeUnit.DAYS.toMillis(1);
                if (showingTrackInfo || restoredTrackInfo) {
                    maxAge = 0;
                }
                needRefresh = true;
                loadPlaylist(maxAge);
            }
            else {
                // Built in place with the same id and settings that expandPlaylist uses, then
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio594621/playlist_10";
                Playlist.PlaylistExpander p = expander.addTracks(this,
                    R.array.Audio594621_track_files, R.array.Audio594621_track_titles, R.array.Audio594621_track_descriptions,
                    R.array.Audio594621_track_types);
                p.loadMode = Playlist.LoadMode.AUTOMATIC;
                p.shuffleMode = getShuffleMode();
                p.repeatMode = getRepeatMode();
                p.ownerClassName = getClass().getName();
                playlist = p.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // The manager is already working, so the playlist will arrive by broadcast.
            // needRefresh is derived only on a fresh start, since saved state restores it
            // otherwise, and the spinner shows if an expansion is under way.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio594621_track_types, R.array.Audio594621_track_files);
                if (playlistExpandable) {
                    needRefresh = true;
                }
            }

            if (Audio594621_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }

        // -1 tells applyThemeColors to take the accent colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A background of -1 leaves the panel colour as it is; the foreground is always passed on,
     * where -1 means use the theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            bgColor = backgroundColor;

            LinearLayout panel = (LinearLayout)findViewById(R.id.music_controls);
            if (panel != null) {
                panel.setBackgroundColor(bgColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    /**
     * Takes the accent colour from the toolbar theme's primary text colour when given -1, else
     * uses the given colour, and the icon tint from the theme's secondary text colour with the
     * accent as its fallback argument. Controls and times take the accent; the shuffle and repeat
     * icons take the tint until their indicators recolour them.
     */
    private void applyThemeColors(int foregroundColor) {
        if (foregroundColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else {
            accentColor = foregroundColor;
        }

        iconTintColor = accentColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            iconTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), accentColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Shows share as an always-visible action, and keeps the refresh item only when needRefresh is
     * set, starting its spinner if a request was deferred. Without refresh, refreshItem is nulled
     * so the spinner calls leave the menu alone.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any running detail loader and drops the item and service references before the
     * superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(menuItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = subMenu.findItem(menuItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar and overflow actions. The shuffle items leave handled false, so the
     * superclass also sees them; the repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expanding so restoreScrollPosition can return to
            // it when the new list arrives, and a Refresh event is logged.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();

                // Log an analytics event.
                String eventName = getEventName();
                String label = getString(R.string.Audio594621_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio594621");

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Builds share text from the service's now-playing text plus the URI of a remote
            // track. Without a track in the service it describes this playlist's current item, and
            // if the text is still empty it falls back to a generic listening-to line.
            case R.id.share:
                String subject = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    subject = describeItem(playlist.getCurrentItem());
                }
                if (subject.length() == 0) {
                    String trackName = TrackNames.getName(this, currentTrackIndex);
                    subject = getString(R.string.listening_to, trackName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Formats an item as its title followed by album, artist and year in parentheses, skipping
     * empty parts, and appends the URI for remote items. For title Song, no album, artist Band and
     * year 1999 the text is Song (Band, 1999). Without a title the URI is used alone, and the
     * result is always wrapped in the listening_to string, even when empty.
     */
    private String describeItem(AudioItem item) {
        String subject = "";
        if (item != null) {
            String s = item.title;
            if (s != null && s.length() > 0) {
                String al = item.album;
                String ar = item.artist;
                String y = item.year;
                boolean alEmpty = al == null || al.length() == 0;
                boolean arEmpty = ar == null || ar.length() == 0;
                boolean yEmpty = y == null || y.length() == 0;
                if (!alEmpty || !arEmpty || !yEmpty) {
                    s += " (";
                    if (!alEmpty) {
                        s += al;
                        if (!arEmpty) {
                            s += ", " + ar;
                        }
                        if (!yEmpty) {
                            s += ", " + y;
                        }
                    }
                    else if (!arEmpty) {
                        s += ar;
                        if (!yEmpty) {
                            s += ", " + y;
                        }
                    }
                    else if (!yEmpty) {
                        s += y;
                    }
                    s += ")";
                }

                if (item.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }

                subject = s;
            }
            else if (item.uri != null && item.uri.length() > 0) {
                subject = item.uri;
            }
        }

        subject = getString(R.string.listening_to, subject);

        return subject;
    }

    /**
     * Null only when there are no preferences; otherwise the stored name, or OFF when none is
     * stored. valueOf throws if the stored name matches no RepeatMode.
     */
    private Playlist.RepeatMode readRepeatPref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
            ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
            : null;
    }

    /**
     * Same as readRepeatPref for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode readShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
            ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
    }

    /**
     * The preference read returns a mode whenever preferences exist, so the playlist and service
     * fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // A stored preference takes precedence over the playlist's mode.
        Playlist.RepeatMode repeatMode = readRepeatPref();
        if (repeatMode != null) {
            return repeatMode;
        }

        // Fall back to the playlist, then the service.
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
        }
        else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
        }
        else {
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Resolved the same way as getRepeatMode: preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // A stored preference takes precedence over the playlist's mode.
        Playlist.ShuffleMode shuffleMode = readShuffleModePref();
        if (shuffleMode != null) {
            return shuffleMode;
        }

        // Fall back to the playlist, then the service.
        if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
        }
        else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
        }
        else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Marks that the activity is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back. The dialog's scroll offset is captured live only while track
     * info is showing, and the item being fetched is stored only when there is one.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the managed dialogs: 2 shows track details in an inflated view kept in trackInfoView,
     * and 3 is an indeterminate progress dialog shown while details load. Closing dialog 2 either
     * way clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress cancels the loader and removes the dialog, so the next
                // showDialog(3) builds a new one; with no loader running nothing is done.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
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
     * Runs each time a managed dialog is shown. For 2 it fills the title and shows or hides each
     * section according to whether its text is empty. For 3 it starts the loader that suits the
     * item: stream details for a live stream, asset details for a bundled file and a metadata
     * loader otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            String title = trackInfoTitle;
                            // An empty title shows the track_has_no_title string.
                            if (title == null || title.length() == 0) {
                                title = getString(R.string.track_has_no_title);
                            }
                            tv.setText(title);
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the new text has been laid
                                // out; before that the view could not reach the saved offset.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    // A live stream whose URI equals lastBadHtml skips the fetch and shows empty
                    // stream details.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            StreamInfoTask.ItemListener receiver = new StreamInfoTask.ItemListener() {
                                @Override
                                public void onLoaded(TrackInfo2 trackInfo) {
                                    // A null result closes the progress dialog and shows an error
                                    // alert on the UI thread.
                                    if (trackInfo != null) {
                                        showTrackInfo(item, trackInfo, null);
                                    }
                                    else {
                                        gettingTrackInfoItem = null;

                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);
                                                    showAlert(String.format(getString(R.string.error_getting_stream_metadata), item.title),
                                                            "Audio", "ShowStreamInfo", "");
                                                }
                                            });
                                        }
                                    }
                                }
                            };

                            StreamInfoTask streamInfoTask = new StreamInfoTask(receiver);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty(), null);
                        }
                    }
                    else {
                        gettingTrackInfoItem = item;
                        TrackInfoListener receiver = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                if (trackInfo != null) {
                                    showTrackInfo(item, null, trackInfo);
                                }
                                else {
                                    gettingTrackInfoItem = null;

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                showAlert(String.format(getString(R.string.error_getting_file_metadata), item.title),
                                                    "Audio", "ShowFileInfo", "");
                                            }
                                        });
                                    }
                                }
                            }
                        };

                        // Assets are opened from the playlist folder: folder sounds and URI a.mp3
                        // give sounds/a.mp3, and with no playlist the folder is Audio594621. If
                        // opening fails, the progress dialog closes with an error alert.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(receiver);
                            trackInfoTask = assetInfoTask;

                            try {
                                String fileName = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : "Audio594621";
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    fileName = assetFolder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetInfoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showAlert(String.format(getString(R.string.error_getting_file_metadata), item.title),
                                                "Audio", "ShowFileInfo", "");
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Other files are read by URI through MetadataLoader.
                            MetadataLoader metadataLoader = new MetadataLoader(receiver);
                            trackInfoTask = metadataLoader;
                            metadataLoader.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no item to query, the progress dialog closes and an alert is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                showAlert(String.format(getString(R.string.error_getting_track_metadata)),
                                    "Audio", "GetMetadata", "");
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list position is stored whenever the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        retainedInstance = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's own
     * preferences, along with the playlist's playback state and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                // We can get -1 from a RV when it was not completely rendered and no item is fully displayed.
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
     * Scrolls to the stored row, or to the top when none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes, separate from the activity
     * preferences that hold the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev897117.app1034306.AudioActivity", MODE_PRIVATE);
    }

    /**
     * True for a non-null URI that differs from lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Binds to the player unless a connection exists or is pending, registers the three local
     * receivers and refreshes the controls. The bind uses BIND_AUTO_CREATE without startService,
     * and the controls show the no-track state until onServiceConnected refreshes them.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the player and restore the player UI.
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                "com.mivorio.dev897117.app1034306.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.Audio594621.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594621.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594621.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // When the activity is started, restore the player UI.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds the player, unregisters the receivers and drops cached views, undoing
     * what onStart set up.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is saving or expanding.
        if (playlistExpandable && !Audio594621_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceConnected) {
            unbindService(playerConnection);
            serviceConnected = false;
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

        cleanUp();
        stopBlinking();
    }

    /**
     * The playlist is handed to the manager through its static setter before the intent is sent,
     * so it is in place when the save runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev897117.app1034306.Audio594621.PlaylistManager.action.SAVE", null, this, Audio594621_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594621_playlist.json");
        Audio594621_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Drops the cached views so they are looked up again after a restart, and stops the spinner.
     */
    private void cleanUp() {
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * For an expandable playlist, refreshes ads and acts on the manager's stored status: EXPANDED
     * expands again, SAVED reloads with a one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio594621_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long oneDayInMillis = TimeUnit.DAYS.toMillis(1);
                loadPlaylist(oneDayInMillis);
            }
        }
    }

    /**
     * Turns player broadcasts into control updates. Every broadcast is ignored unless the service
     * is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Ignore broadcasts while another playlist is playing.
                return;
            }

            if ("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.STATE");
                intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(value);
                switch (newState) {
                    // Preparing shows the new title and the pause button with the time reset;
                    // Stopped resets the bar and clears a real title; Playing refreshes the whole
                    // UI; Paused shows play and starts blinking the time.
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
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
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

                // Every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED".equals(action)) {
                // The bar follows a seek reported by the service; without the seek bar the
                // broadcast is ignored.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. Text arriving while the service is stopped and a real
                // title is shown clears the title instead.
                String text = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    // Suppress the text once the player has stopped and a title is being shown.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev897117.app1034306.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title.
                String s = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }
    }

    /**
     * Reconciles the cache record of each track with the files on disk and the player's state, off
     * the UI thread. owner must be set before execute, since it is used without a check.
     * doInBackground returns a Boolean that tells onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio594621 owner;

        @Override
        protected final Object doInBackground(final Object[] objects) {
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean downloadToPrimaryFolder = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                // Check the cache state of each file in the folder.
                AudioItem currentItem;
                // With the player connected, play states are reconciled too; the current item is
                // the service's only when it plays this playlist.
                if (owner.audioService != null) {
                    boolean isMyPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // AudioItem.empty() stands in for the current item when another playlist plays,
                    // so no track here is treated as current.
                    currentItem = isMyPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = owner.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String trackUri = item.uri;
                            boolean isCurrentTrack = item.isSameItem(currentItem);

                            if (owner.audioCacheService.isInCache(trackUri)) {
                                CacheItem ci = owner.audioCacheService.getItem(trackUri);
                                // A pinned record keeps its pin only if caching to the primary
                                // folder is on and its file still exists there.
                                if (ci.pinned) {
                                    if (downloadToPrimaryFolder && owner.audioCacheService != null &&
                                        ci.fileName != null && ci.fileName.length() > 0) {
                                        File file = new File(owner.audioCacheService.getFilePath(ci.fileName));
                                        if (!file.exists()) {
                                            owner.audioCacheService.setItemFlag(trackUri, false);
                                            changed = true;
                                        }
                                    }
                                    else {
                                        owner.audioCacheService.setItemFlag(trackUri, false);
                                        changed = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If there's a file saved to the primary folder from a previous run...
                                    if (downloadToPrimaryFolder && owner.audioCacheService != null &&
                                        ci.fileName != null && ci.fileName.length() > 0) {
                                        File file = new File(owner.audioCacheService.getFilePath(ci.fileName));
                                        if (file.exists()) {
                                            owner.audioCacheService.setItemFlag(trackUri, true);
                                        }
                                        else {
                                            owner.audioCacheService.setItemState(trackUri, CacheItem.CacheState.NONE);
                                        }
                                    }
                                    else {
                                        owner.audioCacheService.setItemState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    // A downloaded record counts as a change whichever way it was
                                    // updated.
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = ci.state;
                                // Queued downloads restart only when auto-download is on, and only
                                // for downloadable files that are not live streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Restart any queued downloads; live streams can't be downloaded.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Only the current track of this playlist may be playing or streaming.
                                    boolean stopCurrentlyPlaying = false;
                                    // Any other track recorded as playing or streaming is marked
                                    // STOPPED.
                                    if (!isMyPlaylist || !isCurrentTrack) {
                                        stopCurrentlyPlaying = true;
                                    }
                                    if (stopCurrentlyPlaying) {
                                        owner.audioCacheService.setItemState(trackUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record is set to STREAMING, PLAYING or PAUSED
                            // from the service; a stopped service leaves it untouched.
                            if (isMyPlaylist && isCurrentTrack) {
                                // This is the currently playing track - make sure the cache state is correct.
                                CacheItem.CacheState cacheState = null;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                if (cacheState != null) {
                                    owner.audioCacheService.setItemState(trackUri, cacheState);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player only the file checks run: pins are dropped for missing
                    // files, and downloaded records either gain a pin or reset to NONE.
                    int numTracks = owner.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String trackUri = item.uri;

                            if (owner.audioCacheService.isInCache(trackUri)) {
                                CacheItem ci = owner.audioCacheService.getItem(trackUri);
                                if (ci.pinned) {
                                    // Keep the flag only if the file in the primary folder exists.
                                    boolean fileGood = false;
                                    if (downloadToPrimaryFolder && owner.audioCacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0) {
                                        File file = new File(owner.audioCacheService.getFilePath(ci.fileName));
                                        if (file.exists()) {
                                            fileGood = true;
                                        }
                                    }

                                    if (!fileGood) {
                                        owner.audioCacheService.setItemFlag(trackUri, false);
                                        changed = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileGood = false;
                                    if (downloadToPrimaryFolder && owner.audioCacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0) {
                                        File file = new File(owner.audioCacheService.getFilePath(ci.fileName));
                                        if (file.exists()) {
                                            owner.audioCacheService.setItemFlag(trackUri, true);
                                            fileGood = true;
                                        }
                                    }

                                    if (!fileGood) {
                                        owner.audioCacheService.setItemState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (owner.playlist != null) {
                    AudioCacheService acs = owner.audioCacheService;
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object o) {
            // doInBackground always returns a Boolean, so the cast holds; a cancelled task changes
            // nothing.
            boolean changed = (Boolean)o;
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED install the manager's playlist
     * with the stored modes, merge it with the service's and redraw; LOADED also saves it and
     * refreshes the controls. NOT_LOADED falls back to expanding, and EXPANDED or an
     * ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev897117.app1034306.Audio594621.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the
                // previous playlist; a service with no playlist counts as ours.
                boolean playingOurPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                                             audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio594621_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saving hands this playlist to the manager through its static setter.
                    savePlaylist();

                    // When the service held our playlist, or none, it receives the new one again
                    // with resume reset.
                    if (playingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Restore the player UI...
                    refreshPlayerUi();

                    if (audioService != null) {
                        // If this playlist is paused in the player, blink the current time.
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev897117.app1034306.Audio594621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev897117.app1034306.Audio594621.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingOurPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio594621_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev897117.app1034306.Audio594621.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            }
            else if ("com.mivorio.dev897117.app1034306.Audio594621.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status has an effect; valueOf throws if the status names
                // no PlaylistStatus.
                String s = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }
}
