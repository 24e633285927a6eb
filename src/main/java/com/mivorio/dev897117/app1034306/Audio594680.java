/*
 * Runs a music player screen: a scrolling list of tracks with play, pause, stop, seek, previous,
 * next, shuffle and repeat controls, while playback itself lives in a bound AudioService and
 * downloads in AudioCacheService. The playlist is either built in place from string-array
 * resources or, when Playlist.isExpandable says so, loaded and expanded by
 * Audio594680_PlaylistManager, which reports back through local broadcasts caught by
 * PlaylistManagerReceiver. Binding and receiver registration happen in onStart and are undone in
 * onStop, and service broadcasts drive the controls only while isCurrentPlaylistActive holds.
 * Long-pressing a track offers a track info dialog, sharing, cache actions, and setting the track
 * as a ringtone, notification or alarm through a chain of permission requests. Shuffle and repeat
 * choices are stored in shared preferences and read back ahead of the playlist's own fields.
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

public class Audio594680 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Set by cacheServiceConnection when it connects, and read by the cache menu actions and
     * CacheSyncTask. While it is null, download and delete actions start AudioCacheService with an
     * intent instead, and cancel does nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound = false;
    /**
     * Service instance obtained in audioServiceConnection; nearly every control path checks it for
     * null first. onDestroy drops it, while onServiceDisconnected clears only serviceBound and
     * leaves this reference in place.
     */
    private AudioService audioService;
    /**
     * Read only as the argument to TrackNames.getName when share text would otherwise be empty.
     */
    int currentTrackIndex = -1;
    /**
     * Sound request (RINGTONE, NOTIFICATION or ALARM_PERMISSIONS_REQUEST) waiting on the
     * write-settings screen or the storage permission dialog; -1 means none. This field and
     * pendingRequestItemId outlive the trip through onActivityResult and
     * onRequestPermissionsResult, which is how the chosen track reaches setAsSound after the user
     * answers. Declining, cancelling or finishing a request resets both to -1.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist position of the track that pendingRequestType applies to, or -1.
     */
    private int pendingRequestItemId = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;
    /**
     * Starting tints, replaced by applyThemeColors at the end of onCreate with a theme colour or
     * an album-art colour. The primary tint goes on play, pause, prev, next and the time texts;
     * the secondary tint goes on shuffle and repeat while they are off.
     */
    private int primaryIconColor = 0xDFFFFFFF;
    private int secondaryIconColor = 0xDFFFFFFF;

    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect. bindRequested stays
     * true from bindService until onStop, so a second onStart does not issue a duplicate bind
     * while the first connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Gates for the context menu entries and their handlers in onContextItemSelected; each starts
     * enabled and nothing in this class changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the toolbar share item.
     */
    private boolean shareActionEnabled = true;

    private TextView trackTitleView;
    private TextView elapsedTimeView;
    private TextView totalTimeView;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved and restored. Several places compare it with the no_track string to tell an idle
     * title from a real one.
     */
    private String statusText;
    /**
     * Flipped on each blink tick. The value before the flip picks the visibility, so successive
     * ticks alternate between visible and invisible.
     */
    private boolean titleBlinkVisible = false;

    // Handler for posting track info updates to the UI thread
    private final Handler mainHandler = new Handler();
    /**
     * Blinks the elapsed-time text while playback is paused. It starts when the service reports
     * Paused for the active playlist. resetTitleBlink stops it and forces the text visible again,
     * so a stop in mid-blink does not leave the time hidden.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (elapsedTimeView != null) {
                elapsedTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Playlist-related variables
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHolder playbackStatus;

    // Cache sync async task
    private CacheSyncTask cacheSyncTask;

    /**
     * Track info elements
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's scroll view. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it after recreation; showTrackInfo resets it to 0 for each new
     * track.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are filled on the main thread by showTrackInfo and rendered by
     * onPrepareDialog. A null or empty value hides that section along with its heading and
     * divider. They are saved with the instance state, so an open dialog survives rotation with
     * the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up. onPrepareDialog reads it
     * to pick a loader, and showTrackInfo and the cancel paths clear it. It is saved as a
     * Parcelable, so a fetch interrupted by recreation starts again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running loader (StreamInfoTask, AssetInfoTask or MetadataLoader). It is kept so the progress
     * dialog's cancel listener and onDestroy can cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Groups 11 to 19 are handled in onContextItemSelected, while onCreateItemContextMenu here
     * adds only the track info, sound and share groups. Every group value must stay distinct,
     * because the group id alone selects the action.
     */
    private static final int MENU_GROUP_CACHE_ACTION = 11;
    private static final int MENU_GROUP_CACHE_FUTURE = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_CACHE_PLAY = 14;
    private static final int MENU_GROUP_CONTROL_STOP_AND_PLAY = 15;
    private static final int MENU_GROUP_CONTROL_PAUSE = 16;
    private static final int MENU_GROUP_CONTROL_STOP = 17;
    private static final int MENU_GROUP_CONTROL_REWIND = 18;
    private static final int MENU_GROUP_CACHE_REMOVE = 19;

    /**
     * Ids for the managed dialogs used by showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Each value is both the stored request type and the request code given to requestPermissions,
     * so onRequestPermissionsResult can map the code straight back to a sound type. The three must
     * stay distinct.
     */
    private final static int RINGTONE_PERMISSIONS_REQUEST = 1;
    private final static int NOTIFICATION_PERMISSIONS_REQUEST = 2;
    private final static int ALARM_PERMISSIONS_REQUEST = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private final static int WRITE_SETTINGS_REQUEST = 50;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last background colour passed to applyColors other than -1.
     */
    private int backgroundColor;

    /**
     * True when the track arrays must be expanded by the playlist manager rather than built in
     * place. In onCreate it decides between loadPlaylist and a direct PlaylistExpander.build, and
     * it also gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both a playlist and the service are available. onCreate
     * sets it false; the service connection and refreshPlaylistView consume it.
     */
    private boolean autoPlayPending;

    private static boolean firstRun = true;

    /**
     * Set while the activity hands over a non-configuration instance and reset at the next
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Toolbar refresh item, non-null only after onCreateOptionsMenu has run with needRefreshAction
     * set. Its action view is expanded as a progress indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was requested before the menu existed, so
     * onCreateOptionsMenu can start it when it builds the item.
     */
    private boolean progressWhenReady;
    /**
     * Whether the toolbar keeps the refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Uri of the last live stream whose metadata came back null or empty. isNewHtml uses it to
     * skip fetching that stream again and show basic info at once. Marked volatile because the
     * stream loader's listener writes it; it is saved with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is on screen. It is saved so onCreate can restore the
     * dialog and so the playlist load uses a max age of 0.
     */
    boolean showingTrackInfo;

    // Service connection for bound *AudioService*
    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {

                @Override
                public final void onServiceConnected(ComponentName className, IBinder service) {
                    // The binder is this app's ServiceBinder, whose serviceRef yields the service;
                    // the null checks below allow for it yielding nothing.
                    audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                    serviceBound = true;

                    // Refresh the ui based on the latest playback and playlist
                    refreshPlaybackUi();
                    // The controls are redrawn first so they reflect the service before the
                    // playlist hand-over below. A service already paused on this list then starts
                    // the elapsed-time blinking straight after binding.
                    if(audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                    // Reconciles the two playlists. If the service holds a different non-empty
                    // playlist, neither branch runs: the service keeps its own list and this
                    // screen shows idle controls.
                    if(playlist != null && audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // An empty service adopts this playlist without playing.
                        // setAutoResume(false) stops the hand-over from starting playback.
                        if(servicePlaylist == null || servicePlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                        } else if(playlist.isSamePlaylist(servicePlaylist)) {
                            // Adopting the service's instance means the list, the service and
                            // later isSamePlaylist checks all share one current index and playback
                            // state; the adapter is pointed at it as well.
                            playlist = servicePlaylist;
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                        // A track index from the launch intent wins over autoPlayPending, and both
                        // are consumed here so refreshPlaylistView cannot fire them again. For
                        // example, a launch with AutoPlayTrack set to 3 plays index 3 and resets
                        // the index to -1.
                        if(autoPlayTrackIndex >= 0) {
                            playTrack(autoPlayTrackIndex);
                            autoPlayTrackIndex = -1;
                            autoPlayPending = false;
                        } else if(autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                    // The icons follow getShuffleMode and getRepeatMode, which prefer the values
                    // saved in preferences.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                }

                @Override
                public final void onServiceDisconnected(ComponentName arg0) {
                    serviceBound  = false;
                }

            };

    // Service connection for bound *AudioCacheService*
    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName className, IBinder service) {
                    // Runs on each connection. selectFile is called before loadAndMerge, each with
                    // a fixed file name.
                    audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    cacheServiceBound = true;
                    audioCacheService.selectFile("audio_cache.dat");
                    audioCacheService.loadAndMerge("Audio594680_cache.dat");
                }

                @Override
                public final void onServiceDisconnected(ComponentName arg0) {
                    cacheServiceBound = false;
                    // Drops the status object tied to the lost cache service.
                    playbackStatus = null;
                }
            };

    @Override
    protected final void applyColors(int bg, int fg) {
        if(bg != -1) {
            backgroundColor = bg;
            LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(fg);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneMenuEnabled) {
                if(isPhone()) {
                    menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if(notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareContextEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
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

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if(position >= 0) {
            playTrack(position);
            Analytics.logEvent(getActivityType(), "Play", "Audio594680");
        }
    }

    /**
     * Gives "audio_event": the lowercased type string followed by the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio594680_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return permissionChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        // Reloads the content banner after the base class refresh.
        super.refreshAds();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == WRITE_SETTINGS_REQUEST) {
            if(canWriteSettings()) {
                if(pendingRequestType != -1 && pendingRequestItemId != -1) {
                    requestStoragePermissionAndSet(pendingRequestType, pendingRequestItemId);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playTrackIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playTrackIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                    startService(playTrackIntent);
                    Analytics.logEvent(getActivityType(), "Play", "Audio594680");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseTrackIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseTrackIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else {
                // When the service holds this playlist, prev and next are sent to it. Otherwise
                // only the local cursor moves and the list is redrawn, and nothing plays. A true
                // isCurrentPlaylistActive guarantees audioService is non-null for these intents.
                if (id == R.id.prev) {
                    if (isCurrentPlaylistActive()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (id == R.id.next) {
                    if (isCurrentPlaylistActive()) {
                        Intent nextTrackIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextTrackIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (id == R.id.indicator_shuffle) {
                    // Shuffle toggles between two states, each with its own toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF on successive taps.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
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
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position and the group id carries the action, as set in
        // onCreateItemContextMenu. -1 means no track and goes to super.
        final int trackIndex = item.getItemId();
        if(trackIndex != -1) {
            switch(item.getGroupId()) {
                // Setting a sound is a chain: on API 23 and later the app first needs the
                // write-settings grant, then the storage permission, then setAsSound. For example,
                // ringtone on position 5 without the grant stores 1 and 5 as pending and opens the
                // settings screen. Returning with the grant resumes at
                // requestStoragePermissionAndSet(1, 5).
                case MENU_GROUP_RINGTONE:
                    if(ringtoneMenuEnabled) {
                        if(canWriteSettings()) {
                            requestStoragePermissionAndSet(RINGTONE_PERMISSIONS_REQUEST, trackIndex);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSIONS_REQUEST, trackIndex);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if(notificationMenuEnabled) {
                        if(canWriteSettings()) {
                            requestStoragePermissionAndSet(NOTIFICATION_PERMISSIONS_REQUEST, trackIndex);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSIONS_REQUEST, trackIndex);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if(alarmMenuEnabled) {
                        if(canWriteSettings()) {
                            requestStoragePermissionAndSet(ALARM_PERMISSIONS_REQUEST, trackIndex);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSIONS_REQUEST, trackIndex);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if(shareContextEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // The text comes from the tapped item; the TrackNames fallback
                                // applies only when that text is empty.
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, TrackNames.getName(this, currentTrackIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    if(playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(trackIndex);
                        if (trackInfoItem != null) {
                            // Only stores the item and opens the progress dialog; onPrepareDialog
                            // starts the actual loader.
                            pendingTrackInfoItem = trackInfoItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_ACTION:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) { // Live streams cannot be cached
                                // Each PendingIntent below gets its own code from IdGenerator, so
                                // it does not match an earlier pending intent of the same kind and
                                // pick up that one's extras.
                                final int requestCode = IdGenerator.next();
                                final Playlist dependentPlaylist = this.playlist;
                                String title = audioItem.title;
                                // Play after download
                                Intent playIntent = new Intent("com.mivorio.dev897117.app1034306.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                                if (dependentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_ID", dependentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_MANAGER_PREFIX", Audio594680_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TITLE", title);
                                }
                                Intent intent = Audio594680_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), intent, 0);
                                playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
                                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoPlayIntent != null) {
                                    // With the cache service bound, the download is requested
                                    // directly. Otherwise the service is started with the same uri
                                    // and auto-play intent as extras.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                    } else {
                                        intent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(intent);
                                    }
                                    Analytics.logEvent(getActivityType(), "Play", "Audio594680");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_FUTURE:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) { // Live streams cannot be cached
                                // Download only, with no playback; the unbound fallback passes
                                // AUTOPLAY false.
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_CANCEL:
                    // Cancelling needs a bound cache service; with none bound, the action does
                    // nothing.
                    if(playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_PLAY:
                // Both play groups fall through to the same call, which hands this playlist to the
                // service.
                case MENU_GROUP_CONTROL_STOP_AND_PLAY:
                    playTrack(trackIndex);
                    Analytics.logEvent(getActivityType(), "Play", "Audio594680");
                    break;
                case MENU_GROUP_CONTROL_PAUSE:
                    if(audioService != null) {
                        // Pause and stop apply only when this list is the service's playlist and
                        // the tapped track is its current one; otherwise the selection has no
                        // effect. resumePosition and auto-resume are cleared before the intent is
                        // sent.
                        if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent pauseTrackIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseTrackIntent);
                        }
                    }
                    break;
                case MENU_GROUP_CONTROL_STOP:
                    if(audioService != null) {
                        if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case MENU_GROUP_CONTROL_REWIND:
                    if(audioService != null && playlist != null) {
                        boolean notifyDataSetChanged = false;
                        // For the service's current track, the service seeks to 0 and the cached
                        // progress is reset. For any other track, only the cached progress is
                        // reset, which needs a bound cache service. The list is redrawn only when
                        // something changed.
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            notifyDataSetChanged = true;
                        } else {
                            if(audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                                notifyDataSetChanged = true;
                            }
                        }
                        if(notifyDataSetChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_REMOVE:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deleting falls back to a DELETE intent when the cache service is not
                            // bound.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return super's answer. Every handled group reports true, even
                    // when its guard skipped the work.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set screen title
        setActivityTitle(R.string.Audio594680_activity_title);

        // The music controls are inflated from a ViewStub. With the inflated id set to NO_ID, the
        // inflated root keeps the id from its own layout; if inflation yields nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The lazy lookups keep any reference already set. This activity is the click listener for
        // all six controls, and onClick dispatches by view id.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A restored open dialog or a pending info fetch sets restoreListPosition, which makes
        // loadPlaylist use a max age of 0 instead of one day. Every key read here must match the
        // one written in onSaveInstanceState.
        boolean restoreListPosition = false;
        if(savedInstanceState != null) {
            restoreListPosition = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreListPosition;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackInfoItem != null) {
                restoreListPosition = true;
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
                // Puts the saved title back into the view before the service reconnects.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the auto-play index, so recreation after rotation does not
        // start the track again.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // Three outcomes. If the manager is idle and the list is expandable, the saved playlist
        // file is loaded. If the manager is idle and the list is not expandable, it is built here
        // from the resource arrays. If the manager is busy, the result arrives by broadcast, with
        // progress shown while it expands.
        if(!Audio594680_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio594680_track_types, R.array.Audio594680_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 × 60 × 60 × 1000.
                loadPlaylist(restoreListPosition || showingTrackInfo ? 0 :  86400000L); // 1 day in millisecs
            } else {
                // Uses the same id, load mode and owner class as expandPlaylist, plus the saved
                // shuffle and repeat modes, so both paths build playlists with matching identity
                // fields.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio594680/playlist_68";
                expander = expander.addTracks(this, R.array.Audio594680_track_files, R.array.Audio594680_track_titles, R.array.Audio594680_track_descriptions, R.array.Audio594680_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                // Expand with current repeat mode
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if(savedInstanceState == null) {
                // Recomputed only on a fresh launch; after recreation the saved flags are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio594680_track_types, R.array.Audio594680_track_files);
            }
            if(Audio594680_PlaylistManager.isExpanding(this)) {
                // Progress is shown now; the PLAYLIST_EXPANDED or ERROR broadcast stops it.
                startRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // Remember the display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks for colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so the dialog is not restored
                                // after recreation.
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
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Acts only when a loader exists: it interrupts the task, forgets the item
                        // so it is not saved, and removes the dialog.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share menu item
        if(shareActionEnabled) {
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
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            // With the item removed, later progress requests are only remembered in
            // progressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Stops any running loader and drops the references tied to this activity before the base
        // class tears down.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            default:
                result = false;
                break;
            case R.id.goto_current_track: {
                // Always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            }
            break;
            case R.id.refresh: {
                // The position is saved first so restoreListPosition can scroll back after the new
                // playlist arrives.
                saveListPosition();
                expandPlaylist();
                Analytics.logEvent(getActivityType(), "Refresh", "Audio594680");
                result = true;
            }
            break;
            case R.id.share: {
                // Share text prefers the service: its now-playing text, unless that is the
                // no_track string, plus the uri of a remote item. Without a service track it uses
                // the local current item, and if the text is still empty, the TrackNames fallback.
                // For example, a status of "Song A" on a remote item gives the listening_to text
                // for "Song A", then a space and the uri.
                String link = "";
                if(audioService != null && audioService.hasTrack()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
                        link = getString(R.string.listening_to, status);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if(trackItem != null && trackItem.isRemote()) {
                        if(link.length() > 0) {
                            link += " ";
                        }
                        link += trackItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    link = buildNowPlayingText(playlist.getCurrentItem());
                }
                if(link.length() == 0) {
                    link = getString(R.string.listening_to, TrackNames.getName(this, currentTrackIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, link);
                startActivity(shareIntent);
            }
            result = true;
            break;
            case R.id.stop: {
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
            }
            break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved each time the screen leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == TRACK_INFO_DIALOG) {
            // Each section (artist, album, year, stream status, description) shows its heading,
            // divider and text only when its string is non-empty. Otherwise all three are set to
            // GONE, so no blank gap remains.
            if(showingTrackInfo && trackInfoView != null) {
                TextView trackTitleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(trackTitleText != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    trackTitleText.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog is laid out, when the
                        // content height is known.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                    }
                            );
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == GETTING_TRACK_INFO_DIALOG) {
            // Picks a loader by item kind. Live streams use StreamInfoTask unless their uri is the
            // last one that failed; assets use AssetInfoTask on an asset file descriptor; anything
            // else uses MetadataLoader on the uri. Each route ends in showTrackInfo, which removes
            // this dialog.
            if (pendingTrackInfoItem != null) {
                if(pendingTrackInfoItem.type.isLiveStream()) {
                    if(isNewHtml(pendingTrackInfoItem.uri)) {
                        final AudioItem streamItem = pendingTrackInfoItem;
                        pendingTrackInfoItem = streamItem;
                        StreamInfoTask.ItemListener streamInfoListener = new StreamInfoTask.ItemListener() {
                            @Override
                            public void onLoaded(final TrackInfo2 metadata) {
                                // An empty answer records the uri in lastBadHtml, so the next
                                // request for this stream skips the fetch and shows basic info
                                // straight away.
                                if(metadata == null || metadata == TrackInfo2.empty()) {
                                    lastBadHtml = streamItem.uri;
                                }
                                showTrackInfo(streamItem, metadata, null);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{streamItem.uri});
                    } else {
                        // A known-bad stream gets the item's own info with no stream status.
                        showTrackInfo(pendingTrackInfoItem, TrackInfo2.empty(), null);
                    }
                } else {
                    final AudioItem audioItem = pendingTrackInfoItem;
                    pendingTrackInfoItem = audioItem;
                    TrackInfoListener metadataLoaderListener =
                        new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo metadata) {
                                showTrackInfo(audioItem, null, metadata);
                            }
                        };
                    if(audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(metadataLoaderListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String trackFile = audioItem.uri;
                            // Assets sit under the playlist folder, or "Audio594680" when there is
                            // no playlist. For example, folder "Audio594680" and uri "a.mp3" open
                            // "Audio594680/a.mp3"; an empty folder leaves the uri unchanged.
                            String folder = playlist != null ? playlist.folder : "Audio594680";
                            if(folder != null && !"".equals(folder)) {
                                trackFile = folder + "/" + trackFile;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFile)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if(mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         removeDialog(GETTING_TRACK_INFO_DIALOG);
                                                         showToast(getString(R.string.unable_to_get_metadata_for_track, audioItem.uri));
                                                     }
                                                 }
                                );
                            }
                        }
                    } else {
                        MetadataLoader metadataLoader = new MetadataLoader(metadataLoaderListener);
                        trackInfoTask = metadataLoader;
                        metadataLoader.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch. The progress dialog is removed
                // by a posted call rather than during its own preparation.
                if(mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    );
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                int checkedMenuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedMenuItem = subMenu.findItem(checkedMenuItemId);
                if (checkedMenuItem != null) {
                    checkedMenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                int checkedMenuItemId;
                switch(getRepeatMode()) {
                    default:
                    case OFF:
                        checkedMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedMenuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedMenuItem = subMenu.findItem(checkedMenuItemId);
                if (checkedMenuItem != null) {
                    checkedMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear pending request
        pendingRequestType = -1;
        pendingRequestItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio594680_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // 1 day in millisecs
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if(pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if(sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to audio service on startup
        if (!serviceBound && !bindRequested) {
            // The START intent binds with BIND_AUTO_CREATE, so the service is created if needed.
            // bindRequested blocks a second bind until onStop.
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev897117.app1034306.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Register receiver so we get UI updates
        if(audioServiceReceiver == null) {
            // Each receiver is created and registered only while its field is null, and onStop
            // unregisters it and clears the field, so registrations pair one-to-one with onStart
            // and onStop. This one hears state, now-playing text, position, track-change and error
            // broadcasts through LocalBroadcastManager.
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1034306.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register receiver so we get status on ringtone change
        if(ringtoneReceiver == null) {
            // Results from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null) {
            // The five playlist manager results handled by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.Audio594680.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594680.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594680.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    private void savePlaylist() {
        // The playlist travels through the manager's static setCurrentPlaylist rather than in the
        // intent; the intent names only the file.
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594680.PlaylistManager.action.SAVE", null, this, Audio594680_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio594680_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onStop() {
        super.onStop();
        if(playlistExpandable && !Audio594680_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Stop cache sync task, if it's running
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from audio service as we're done with it
        if (serviceBound) {
            // Both flags are reset so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unregister audio service receiver
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister ringtone status receiver
        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist status receiver
        if(playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear references to UI views
        trackTitleView = null;
        // The views are nulled so the lazy lookups fetch them again; with seekBar null, the
        // progress updater also stops rescheduling.
        seekBar = null;

        stopRefreshProgress();
        resetTitleBlink();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * BroadcastReceiver for receiving messages from SetRingtoneService
     */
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
     * BroadcastReceiver for receiving messages from the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if ("com.mivorio.dev897117.app1034306.Audio594680.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcastAction)) {
                // Evaluated before playlist is replaced, so it compares the service with the old
                // list. It is true when the service has no playlist or already holds this screen's
                // list, and in that case the new list is handed to the service below.
                boolean synchPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap and written into the new playlist, so the
                // user's choices survive a load.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio594680_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's index and state into the new list
                    // before the view and icons are redrawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Save playlist once rearranged
                    savePlaylist();

                    if (synchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    // After the refresh, paused playback of this list restarts the blinking.
                    if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }

                }
            } else if("com.mivorio.dev897117.app1034306.Audio594680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcastAction)) {
                // If no playlist could be loaded, it is expanded from the resource arrays instead.
                expandPlaylist();
            } else if("com.mivorio.dev897117.app1034306.Audio594680.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcastAction)) {
                // Same as the loaded case but without saving, because expandPlaylist asked the
                // manager to save after expanding. The spinner stops whether or not a playlist
                // came back.
                boolean synchPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio594680_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if(synchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if("com.mivorio.dev897117.app1034306.Audio594680.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcastAction)) {
            } else if("com.mivorio.dev897117.app1034306.Audio594680.PlaylistManager.broadcast.ERROR".equals(broadcastAction)) {
                String message = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS");
                if(message != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for an unknown name.
                    // Only ERROR_EXPANDING is handled, and it stops the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(message);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * BroadcastReceiver for receiving messages from AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Carries the service's current track and playback state over to a new playlist
     * and hands the playlist to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers pass the field playlist itself, so newPlaylist and playlist are normally the
        // same object here. When the service holds no playlist, the new one is handed over
        // unchanged. When it holds a different playlist (not isSamePlaylist), the method returns and the
        // service is left alone.
        if (audioService != null && newPlaylist != null) {
            Playlist sPlaylist = audioService.getPlaylist();
            if (sPlaylist != null) {
                Playlist.reset();
                if (!sPlaylist.matches(playlist)) {
                    if (!sPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it still points at the service's
                    // current item. Otherwise the item is looked up in the new list, first with
                    // indexOf and then by uri. For example, if the current item moved from 2 to 7
                    // in the rearranged list, 7 is found and set; an index of -1 leaves the list's
                    // index as it was.
                    int currentIndex = sPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(sPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        currentIndex = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's state is copied whenever the service holds a playlist, even when
                // the lists already match.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * If the menu item does not exist yet, the request is remembered in progressWhenReady and
     * onCreateOptionsMenu starts it later.
     */
    private void startRefreshProgress() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Update playback controls (seekbar, times, title and play/pause)
     * based on current audio service and playlist state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Two states: idle when there is no service or it is on another playlist, and live
            // otherwise. The idle state zeroes the seek bar and times, shows Play and the no_track
            // title, and redraws the list.
            if (audioService == null || !isCurrentPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setElapsedTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text is used only when the title view is unset, no title is
                    // stored, or the title is the no_track string. A newer title set by a
                    // broadcast is therefore kept, while playTrack's clearing of the view forces a
                    // fresh one.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 from the service is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedTimeText(TimeFormatter.format(position));
                    } else {
                        position = 0;
                        seekBar.setProgress(position);
                        setElapsedTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // While the service plays, progressUpdater starts ticking once a second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on each call. Only user drags act: they seek
                // only while the service is on this list, but the elapsed text follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (audioService != null && fromUser) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setElapsedTimeText(TimeFormatter.format(progress));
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
        }
    }

    /**
     * Stop the paused-state blinking and show the elapsed time again.
     */
    private void resetTitleBlink() {
        // Acts only when both the blinker and the elapsed view exist.
        if (titleBlinker != null && elapsedTimeView != null) {
            titleBlinker.stop();
            elapsedTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ensure proper button shows when playing and paused.
     *
     * @param isPlaying
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing and the service is on this list; any other case shows
        // Play. The lookups fill the button fields if they are still unset.
        if(isPlaying && isCurrentPlaylistActive()) {
            // Playing -- show Pause button
            if(playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if(pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            // Not playing -- show Play button
            if(playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if(pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Update the shuffle indicator for the given mode.
     *
     * @param shuffleMode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            // Shuffle on keeps the current drawable and takes only the primary tint; other modes
            // reset the drawable and take the secondary tint.
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a mode to the local list and the service's list, stores it, then shows the toast if
     * a message was given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if(audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    // The service's list is shuffled on its own only when there is no local list
                    // or hasSameOrder reports a different order from the local one.
                    if(playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null) {
                // commit writes synchronously. readSavedShuffleMode reads this name back, and it
                // takes precedence over the playlist's field.
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if(message != null && message.length() > 0) {

            showToast(message);
        }
    }

    /**
     * Update the repeat indicator for the given mode.
     *
     * @param repeatMode
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if(view != null) {
            // ONE_TRACK swaps to its own drawable. For ALL_TRACKS the second setColorFilter
            // replaces the first, so the tint that remains is primaryIconColor.
            switch(repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Order: service, local list, icon, preferences, toast; each step is skipped when its target
     * is missing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A single Toast is reused, so a quick series of messages replaces the text instead of queuing
     * separate toasts.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * False for null and for the uri that last returned empty metadata; true for anything else.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * One file name shared by load, save, expand and the reload PendingIntent.
     */
    private static final String PLAYLIST_FILENAME = "Audio594680_playlist.json";
    private static MivorioActivity.AdPolicy permissionChecker = new MivorioActivity.AdPolicy();

    /**
     * Starts SetRingtoneService to set the given track as a ringtone, notification or alarm sound.
     */
    private void setAsSound(int position, int ringtoneType) {
        // The checks run in order: mounted external storage, a playlist, a valid position, a track
        // that is not a live stream, and for ringtones a device isPhone accepts. Each failure
        // shows its own toast. SetRingtoneService receives the item, the playlist folder and the
        // RingtoneManager type.
        if(isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install, so no runtime check
        // is needed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The pending pair is stored before anything else, because the rationale dialog and the
     * permission callback read it rather than the arguments.
     */
    private void requestStoragePermissionAndSet(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingRequestItemId = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The same listener serves both dialog buttons and tells them apart by which;
                // anything other than the positive button drops the request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type doubles as the request code, matching the cases
                                // in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio594680.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestItemId = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestItemId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener canceler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestItemId = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, canceler);

            } else {
                // The request type is used as the permission request code
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Permission has been granted -- set the sound
            switch(requestType) {
                // The permission is already granted, so the sound is set now and the pending pair
                // is cleared.
                case RINGTONE_PERMISSIONS_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSIONS_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSIONS_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clear pending request
            pendingRequestType = -1;
            pendingRequestItemId = -1;
        }
    }

    /**
     * Offers to open the system page where the user lets this app modify system settings; the
     * answer comes back to onActivityResult under WRITE_SETTINGS_REQUEST. Declining or cancelling
     * the prompt clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingRequestItemId = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev897117.app1034306"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingRequestItemId = -1;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingRequestItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener canceler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestItemId = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, canceler);
    }

    /**
     * Only the three RingtoneManager types are mapped; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int soundNameResourceId;
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundNameResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundNameResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundNameResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(soundNameResourceId);
    }

    private void setTotalTimeText(String timeText) {
        // The view is looked up once and cached.
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * With -1, the primary colour comes from the toolbar theme's primary text colour and stays as
     * it was if no toolbar theme is set; any other value is used directly. The secondary colour
     * starts equal to the primary and is replaced by the theme's secondary text colour when a
     * toolbar theme exists. Shuffle and repeat get the secondary tint here, and their update
     * methods retint them for active modes.
     */
    private void applyThemeColors(int albumArtPrimaryColor) {
        if(albumArtPrimaryColor == -1) {
            int toolbarStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                primaryIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarStyle));
            }
        } else {
            primaryIconColor = albumArtPrimaryColor;
        }
        secondaryIconColor = primaryIconColor;

        int toolbarStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            secondaryIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarStyle), primaryIconColor);
        }
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if(playIcon != null) {
            playIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if(pauseIcon != null) {
            pauseIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(primaryIconColor);
        }
        TextView elapsedView = (TextView)findViewById(R.id.time_current);
        if(elapsedView != null) {
            elapsedView.setTextColor(primaryIconColor);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if(prevIcon != null) {
            prevIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if(nextIcon != null) {
            nextIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if(totalView != null) {
            totalView.setTextColor(primaryIconColor);
        }
    }

    private void setElapsedTimeText(String timeText) {
        if(elapsedTimeView == null) {
            elapsedTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (elapsedTimeView != null) {
            elapsedTimeView.setText(timeText);
        }
    }

    /**
     * Sets the local cursor, then needs both an adapter item and a service. Before
     * refreshPlaylistView creates the adapter, or with no service, nothing plays.
     */
    private void playTrack(int trackIndex) {
        // Play selected track
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(listAdapter != null) {
            audioItem = (AudioItem)listAdapter.getItem(trackIndex);
        }
        if(audioItem != null && audioService != null) {
            // The service is given this playlist on every call, so tapping a track always moves
            // playback onto this list.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playTrackIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", trackIndex);
            startService(playTrackIntent);
            // Clearing the view reference makes refreshPlaybackUi take the title from the service
            // again, because it treats an unset view as no title shown.
            trackTitleView = null;
            // If not yet bound, bind with the play intent and let onServiceConnected redraw; if
            // bound, redraw now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playTrackIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setTrackTitle(String description) {
        // Stored before the view lookup, so the text survives even when the view is not present
        // yet.
        statusText = description;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(description);
        }
    }

    /**
     * Syncs the cache state of each playlist item with the cached files and the playback state.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio594680 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean stateChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameAsServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service holds a different playlist, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = sameAsServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int listSize = activity.playlist.size();
                    for (int listIndex = 0; listIndex < listSize && !isCancelled(); listIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(listIndex);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameItem(currentItem);
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem checkItem = activity.audioCacheService.getItem(uri);
                                if (checkItem.pinned) {
                                    // A pinned file counts as present only with the cache enabled
                                    // and a non-empty file name that exists on disk; with the
                                    // cache disabled, every pinned item is unflagged.
                                    boolean exists = cacheEnabled && activity.audioCacheService != null && checkItem.fileName != null && checkItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(checkItem.fileName)).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        stateChanged = true;
                                    }
                                } else {
                                    // Check downloaded files still exist
                                    if (checkItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // For DOWNLOADED items the change flag is set whether or
                                        // not the file is found, so any such item triggers a list
                                        // redraw.
                                        if (cacheEnabled && activity.audioCacheService != null && checkItem.fileName != null && checkItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(checkItem.fileName)).exists()) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE); // Set item cache invalid
                                        }
                                        stateChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = checkItem.state;
                                // QUEUED items are downloaded only with auto-download on, and only
                                // when downloadable and not a live stream.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) { // Live streams cannot be cached
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on an item that is not the
                                    // service's current one becomes STOPPED.
                                    if (!sameAsServicePlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        stateChanged = true;
                                    }
                                }
                            }

                            // Mark the now playing item
                            if (sameAsServicePlaylist && isCurrent) {
                                // The current item is marked STREAMING or PLAYING while the
                                // service plays, PAUSED while paused, and left as it is otherwise.
                                if (activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    stateChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    stateChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service -- no playback check
                    int listSize = activity.playlist.size();
                    // Without a service, only the file checks run and no playback marks change.
                    for (int listIndex = 0; listIndex < listSize && !isCancelled(); listIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(listIndex);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem checkItem = activity.audioCacheService.getItem(uri);

                                if (checkItem.pinned) {
                                    boolean exists = cacheEnabled && activity.audioCacheService != null && checkItem.fileName != null && checkItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(checkItem.fileName)).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        stateChanged = true;
                                    }
                                } else {
                                    // Check downloaded files still exist
                                    if (checkItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled && activity.audioCacheService != null && checkItem.fileName != null && checkItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(checkItem.fileName)).exists()) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE); // Set item cache invalid
                                        }
                                        stateChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return stateChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean stateChanged = (Boolean)result;

            // The list is redrawn only after a run that was not cancelled and changed something.
            if (!isCancelled() && stateChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Seeds the manager with a playlist built without tracks but carrying the id, modes and owner,
     * and passes the resource array ids to fill it. The manager is asked to save to
     * PLAYLIST_FILENAME afterwards and answers with PLAYLIST_EXPANDED or ERROR; the refresh
     * spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594680.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio594680_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio594680/playlist_68";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio594680_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594680_track_files);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594680_track_titles);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594680_track_descriptions);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594680_track_types);
        // Expand playlist, then save so we don't need to expand on startup
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist. maxAgeMilliSecs is passed to the manager unchanged.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594680.PlaylistManager.action.LOAD", null, this, Audio594680_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls
     * back and consumes any pending auto-play once both a playlist and the service exist.
     */
    private void refreshPlaylistView() {
        if(recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(Audio594680.this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio594680);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) adapter;
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if(playlist != null && audioService != null) {
            if(autoPlayTrackIndex >= 0) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                // This reads as isStopped() || (isPaused() && !sameAsService). The auto-play
                // request is consumed even when neither holds, so it never fires late.
                if(audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    // For example, with the service paused on another playlist, sameAsService is
                    // false and the requested track plays; paused on this playlist, nothing plays.
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if(autoPlayPending) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void restoreListPosition() {
        // Uses the activity's own preferences file, separate from getPrefs; a missing entry
        // scrolls to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }
    }

    /**
     * Holds the saved shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev897117.app1034306.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * readSavedRepeatMode falls back to OFF itself, so the playlist and service branches run only
     * when no preferences object is returned. A stored name that is not a RepeatMode constant
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = readSavedRepeatMode();
        if(result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    /**
     * Same precedence as repeat: saved value first, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = readSavedShuffleMode();
        if(result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode result;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            result = null;
        }
        return result;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode result;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            result = null;
        }
        return result;
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and that is
     * stored as 0. The playlist's playback state and current index go into the same preferences.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisibleIndex);
                    if(playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * This is the rule the whole screen follows. The service state is shown, and service
     * broadcasts are acted on, only when this activity's playlist isSamePlaylist the one the service
     * holds. Otherwise the controls show the idle "no track" state, and prev and next move only
     * the local cursor.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * May be called from a loader's callback, so only the task and item fields are cleared here;
     * removing the progress dialog and all other field and dialog work is posted to the main
     * thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 metadata, final TrackInfo tags) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                 @Override
                 public void run() {
                     removeDialog(GETTING_TRACK_INFO_DIALOG);
                     // Without stream metadata, the title is the item's own and the stream section
                     // is blanked. With metadata, the song title follows after two separators, as
                     // in "Station", a blank line, then "Song". The stream section lists online
                     // status, current and unique listeners, peak, maximum and bitrate on separate
                     // lines.
                     if(metadata == null || metadata == TrackInfo2.empty()) {
                         trackInfoTitle = audioItem.title;
                         trackInfoShoutcast = "";
                     } else {
                         String LS = System.getProperty("line.separator") ;
                         trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + LS + LS + metadata.getSongTitle() : audioItem.title;
                         trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + LS +
                                 getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + LS +
                                 getString(R.string.metadata_peak_listeners, metadata.peakListeners) + LS +
                                 getString(R.string.metadata_max_listeners, metadata.maxListeners) + LS +
                                 getString(R.string.metadata_bitrate, metadata.bitrate);
                     }
                     // Artist, album and year come from the file's tags, and are blank for a stream,
                     // which hides those sections. The scroll position starts at the top.
                     trackInfoArtist = tags != null ? tags.artist : "";
                     trackInfoAlbum = tags != null ? tags.album : "";
                     trackInfoYear = tags != null ? tags.year : "";
                     trackInfoDescription = audioItem.description;
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     showDialog(TRACK_INFO_DIALOG);
                     isNewHtml(audioItem.uri);
                 }
            }
            );
        }
    }

    /**
     * Both buttons share okListener, which reads which to tell OK from Cancel; back or an outside
     * tap goes to dismissListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener dismissListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(dismissListener)
                .create()
                .show();
    }

    /**
     * Builds the share text for an AudioItem in the format
     *  "title (artist, album, year) uri"
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if(audioItem != null) {
            if(audioItem.title != null && audioItem.title.length() > 0) {
                text = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Only the present parts go in the parentheses, comma-separated. For example,
                // title "Song", artist "Band", album "Live" and no year give "Song (Band, Live)";
                // with no parts, the parentheses are left out.
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }
                // Remote items add a space and their uri.
                if(audioItem.isRemote()) {
                    if(text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                // Without a title, the uri alone is used. With neither, the text stays empty, and
                // the result still passes through listening_to.
                String uri = audioItem.uri;
                if(uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Ticks once a second, rescheduling itself only while the service plays, and stops once the
     * service or seekBar is null. A -1 position goes into setProgress, which ProgressBar clamps to
     * its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setElapsedTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setElapsedTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Looked up in refreshPlaybackUi and nulled in onStop.
     */
    private SeekBar seekBar;



    /**
     * BroadcastReceiver for receiving messages from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service holds this playlist.
            String action = intent.getAction();
            if(!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.STATE");
                intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState constant, otherwise
                // valueOf throws.
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // A stop blanks a real title but leaves the no_track text in place.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi also restarts the progress ticks.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts the blinking elapsed time; Playing, Preparing and Stopped
                        // reset it.
                        if(titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change, so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setElapsedTimeText(TimeFormatter.format(seekPosition));
                }
            } else if("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text means no track. Non-empty text that arrives while stopped with a real
                // title shown blanks the title instead.
                String description = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.NOW_PLAYING_TEXT");
                if (description == null || description.length() == 0) {
                    description = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    description = "";
                }
                setTrackTitle(description);
            } else if ("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev897117.app1034306.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE");
                if(message != null) {
                    // Error messages replace the title.
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Screen rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. It is consumed by
     * whichever of onServiceConnected and refreshPlaylistView first sees both a playlist and the
     * service.
     */
    private int autoPlayTrackIndex = -1;

}
