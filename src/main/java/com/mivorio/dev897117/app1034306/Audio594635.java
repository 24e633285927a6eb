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

public class Audio594635
        extends  MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean initialized = true;

    /**
     * Static, so every instance shares one policy object; shouldShowAds asks it whether ads may be
     * shown for this screen.
     */
    private static MivorioActivity.AdPolicy helper = new MivorioActivity.AdPolicy();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; it is reset to
     * -1 once onServiceConnected or refreshPlaylistAdapter has acted on it with both the playlist
     * and the service present.
     */
    private int autoPlayTrack = -1;
    /**
     * Request code of an open ringtone flow (1 ringtone, 2 notification, 3 alarm); it and
     * pendingItemIndex survive the asynchronous dialogs, settings screen and permission prompt,
     * and both go back to -1 when the flow finishes or is cancelled.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index the pending ringtone request applies to; onRequestPermissionsResult and
     * onActivityResult read it back because the system callbacks carry only the request code.
     */
    private int pendingItemIndex = -1;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private int backgroundColor;
    /**
     * Tint for the control icons and texts; applyThemeColor replaces this default with a caller
     * value or a color taken from the toolbar theme.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Secondary tint for the shuffle and repeat icons in their off state; applyThemeColor first
     * copies primaryColor here and then overrides it from the toolbar theme when one resolves.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * Switches for the context-menu entries; each is checked both when the menu is built and again
     * when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareActionEnabled = true;

    private CacheHolder cacheController;
    /**
     * Index handed to TrackNames.getName to build fallback share text when no text can be made
     * from a track.
     */
    int currentPlayingIndex = -1;
    /**
     * True while the track-info dialog should be on screen; it and the trackInfo* fields below are
     * written to the saved state so the dialog can be refilled after the activity is recreated.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied with
     * a posted scrollTo once the description is laid out.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Item whose info is being fetched while the progress dialog shows; saved as a Parcelable so a
     * recreated activity forces a fresh playlist load and can resume the fetch.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a stream URI by hasNewHtml; a URI equal to this value skips the stream-info
     * fetch, and the value is kept across recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    private boolean retainingInstance;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still on
     * its way.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * Filled from PodcastPreferences in onStart; the intents built in this class pass a player
     * type of 0 of their own.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Background task that reconciles cache flags; onStop cancels it so it stops touching the
     * playlist after the screen is gone.
     */
    private CacheSyncTask cacheTask;
    /**
     * One Toast reused by showToast, so a quick series of mode changes replaces the visible
     * message instead of queuing several.
     */
    private Toast toast = null;
    
    private boolean playlistExpandable;
    /**
     * True when a refresh indicator was asked for before the refresh menu item existed;
     * onCreateOptionsMenu sees it and starts the indicator once the item is available.
     */
    private boolean refreshInProgress;
    /**
     * True when the playlist can be refreshed; onCreateOptionsMenu removes the refresh item when
     * it is false.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;

    /**
     * Toggles the current-time label between visible and invisible on each run to signal a paused
     * track; it is started on Paused and stopped by showStatusText.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flips after each toggle so the next run shows what this one hid.
                titleVisible = !titleVisible;
            }
        }
    });

    private boolean titleVisible = false;
    private String statusText;

    /**
     * Expands the refresh action view when the menu item exists; otherwise it records the request
     * in refreshInProgress so the indicator starts once the options menu is created.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the action view if there is one and always clears the deferred flag, so a later
     * menu creation does not start a stale indicator.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Looks the seek bar up again on each call because onStop clears the cached reference; with no
     * service, or a service playing another playlist, the controls are reset to a blank state,
     * otherwise they are filled from the service.
     */
    private void updateMusicControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Any other playlist in the service counts as nothing playing here, so the buttons,
            // times and title show the idle state.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showStatusText();

                // Redraws every row so the list matches the reset controls.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Get the duration and position from the service
                    seekBar.setMax(audioService.getDuration());
                    // The title is only replaced when no title view is cached yet, no status text
                    // exists, or the status still holds the no-track placeholder, so an error or
                    // cleared title set by a broadcast stays visible.
                    if (trackTitleView == null || statusText == null  || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 means the service has none yet; the bar is then set to 0
                    // and the label reads 0:00.
                    int pos = audioService.getPosition();
                    String posString;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posString = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        posString = "0:00";
                    }
                    setCurrentTimeText(posString);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // Starts the one-second progressUpdater loop only while the service is
                        // playing; a paused track shows a fixed position.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each call; it reacts only to user drags, seeks only
                // when this playlist is the one playing, and updates the time label in either
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser || audioService == null) return;
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Polls the service position once a second and reposts itself only while the service reports
     * playing; it ends as soon as playback stops or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    // Here currentPosition is -1, which SeekBar clamps to 0 like any value under
                    // its minimum, and the label shows 0:00.
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Post the updater to run again in approximately one second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public final String[] getActivityClasses() {
        // Class names come from a string resource array, so the list can be changed without code
        // changes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio594635_activity_title);
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent
     * starts, since the intent itself carries only the target file name.
     */
    private void savePlaylistFile() {
        final Intent saveIntent = new Intent("com.mivorio.dev897117.app1034306.Audio594635.PlaylistManager.action.SAVE", null, this, Audio594635_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594635_playlist.json");
        Audio594635_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(saveIntent);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The pause button shows only when the service is playing and it is playing this playlist;
     * otherwise play shows, so the two buttons are never visible together.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean playing = isPlaying && isPlayingThisPlaylist();
        // Buttons are looked up once and cached; onCreate may already have filled these fields.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static String getEventName() {
        // Evaluates to audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns true when there is no TelephonyManager at all or the device reports any phone type
     * other than PHONE_TYPE_NONE; only a device that reports no phone radio gets false, which
     * hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasNonGsmPhone() {
        final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasNonGsmPhone = (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasNonGsmPhone;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Reloads the banner into the content ad container after the base class refresh has run.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected final void applyColors(int backgroundColor, int primaryColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.backgroundColor);
            }
        }
        applyThemeColor(primaryColor);
    }

    private void setTotalTimeText(final String totalTimeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeString);
        }
    }

    private void setCurrentTimeText(final String currentTimeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeString);
        }
    }

    /**
     * With -1 the primary color comes from the toolbar theme's primary text color, and if that
     * theme attribute does not resolve (id 0) the field keeps its old value; any other value is
     * used as is.
     */
    private void applyThemeColor(int primaryColor) {
        if (primaryColor == -1) {
            int defaultTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (defaultTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, defaultTheme));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        // The accent starts equal to the primary color and is replaced by the theme's secondary
        // text color only when the toolbar theme resolves, so without a theme both tints match.
        this.accentColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }
        // Apply the primary theme color to the controls
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps the icon's shape and paints every opaque pixel in the tint.
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView time_current = (TextView)findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(this.primaryColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView time_total = (TextView)findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(this.primaryColor);
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indices from the adapter are ignored; a valid index starts playback and then
        // logs a Play event.
        if (trackIndex < 0) return;
        playTrackAt(trackIndex);
        String event = getEventName();
        String activityTitle = getString(R.string.Audio594635_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio594635");
    }

    /**
     * True for any non-null value that differs from lastBadHtml; a null URI always gives false.
     */
    private boolean hasNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * The playlist's current index is moved first, so the selection changes even when playback
     * cannot start; playback then needs both an adapter item at that index and a connected
     * service.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (selectedItem == null || audioService == null) return;

        // The service gets this playlist and a clean start: resumePosition 0 and auto-resume off,
        // so the chosen track begins at its start.
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setAutoResume(false);
        // The play intent targets whatever class the service instance reports, with the chosen
        // index as TRACK_INDEX.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Dropping the cached title view makes the next updateMusicControls pass its
        // trackTitleView == null test and show the service's now-playing text.
        trackTitleView = null;
        // When not bound yet the activity binds with the same intent; onServiceConnected then
        // updates the controls, otherwise they are updated at once.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateMusicControls();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
        AudioItem selectedItem = playlist.getItem(trackIndex);
        // The track-info entry (group 6) is offered only when the index resolves to an item;
        // otherwise the header falls back to a generic title.
        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone needs both the switch and a device that reports a phone radio; notification,
        // alarm and share depend only on their switches.
        if (ringtoneMenuEnabled && hasNonGsmPhone()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (contextShareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays from the playlist's current index, or index 0 when no playlist exists yet.
                intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                startService(intent);
                String event = getEventName();
                String activityTitle = getString(R.string.Audio594635_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio594635");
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
            // When this playlist is playing the service moves to the previous track; otherwise
            // only the local selection moves and the list is redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // The MANUAL reason is passed so the playlist can tell a user skip from an
                // automatic advance.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes and shows a matching toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (getRepeatMode()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 become the request code for the ringtone flow: with write-settings
            // access the storage permission step runs at once, otherwise the user is first sent to
            // the write-settings screen.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, index);
                    } else {
                        this.requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, index);
                    } else {
                        this.requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, index);
                    } else {
                        this.requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (contextShareEnabled) {
                    // A share intent is started only when the playlist exists and the index
                    // resolves to an item; other cases show an error toast instead.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            String text = buildListeningText(currentItem);
                            // Fallback text built from currentPlayingIndex when the track yields
                            // an empty string.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, TrackNames.getName(this, this.currentPlayingIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // Stores the item and shows the progress dialog; onPrepareDialog for that dialog
                // starts the actual info fetch.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        this.pendingTrackInfoItem = selectedItem;
                        this.showDialog(SHOW_PROGRESS_DIALOG_ID);
                    }
                }
                break;
            case 11: { // Play, downloading to the cache first
                // Only downloadable, non-live items can be cached before playing; anything else
                // ends the case quietly.
                if (playlist == null) break;
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) break;
                // Each PendingIntent gets its own request code from IdGenerator.next(). With a
                // shared code and an equal intent, Android returns the existing PendingIntent with
                // its old extras instead of a new one.
                int requestCode = IdGenerator.next();
                // The play intent carries everything the audio service needs to rebuild context
                // later: the track index, playlist id, manager prefix, title when present, and a
                // PendingIntent that reloads the playlist file.
                Playlist currentPlaylist = this.playlist;
                String title = selectedItem.title;
                Intent playIntent = new Intent("com.mivorio.dev897117.app1034306.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_MANAGER_PREFIX", Audio594635_PlaylistManager.getPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TITLE", title);
                }
                // The reload intent gets its own request code from IdGenerator.next() for the same
                // reason as the play intent above.
                Intent loadIntent = Audio594635_PlaylistManager.createLoadIntent(this, "Audio594635_playlist.json");
                playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                // Without a PendingIntent nothing can start playback after the download, so the
                // user is told and the case ends.
                if (playPendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // A bound cache service receives the request directly; otherwise the cache service
                // is started with a DOWNLOAD intent that carries the same URI, autoplay flag and
                // play PendingIntent.
                if (cacheService != null) {
                    cacheService.download(selectedItem.uri, false, true, playPendingIntent);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", selectedItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT", playPendingIntent);
                    startService(downloadIntent);
                }
                String event = getEventName();
                String activityTitle = getString(R.string.Audio594635_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio594635");
                break;
            }
            case 12: { // Download
                // Same eligibility rules as case 11, but the download is started with autoplay off
                // and no play intent.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(selectedItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs a bound cache service; with none the request is dropped.
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            case 14:
            // Both groups play the track at the index and log a Play event, like a row tap.
            case 15: {
                playTrackAt(index);
                String event = getEventName();
                String activityTitle = getString(R.string.Audio594635_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio594635");
                break;
            }
            case 16: // Pause
                // Acts only when the service is playing this playlist and the index is its current
                // track; resumePosition 0 and auto-resume off are set before pausing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17: // Stop
                // Same guard as Pause: only the current track of this playlist can be stopped from
                // a row.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18: { // Replay from start
                // For the current track of this playlist the service seeks to 0 and any cached
                // progress is reset; for other tracks only the cached progress is reset, which
                // needs a bound cache service.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    // Rows are redrawn only when something was actually reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: { // Delete from the cache
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        // Deletes through the bound cache service, or starts the service with a
                        // DELETE intent for the item's URI when none is bound.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteItem(selectedItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                // Unknown groups go to the base class; every handled group returns true even when
                // its guards let nothing happen.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there;
     * the track-info listeners use it to touch dialogs and views.
     */
    private final Handler mainHandler = new Handler();

    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown only when the shared policy allows them for the none placement.
        boolean showAd = helper.isAllowed(this, "none");
        return showAd;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    // Order matters: the base class sets the content layout, the control stub is inflated, the
    // buttons get listeners, then the list and playlist are set up.
    super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio594635_activity_title);

        // The control strip is a ViewStub; setInflatedId(NO_ID) keeps the root id declared in the
        // music_controls layout instead of overriding it.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflatedControls = controls.inflate();
            if (inflatedControls == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Caches the play and pause buttons for updatePlayPauseButtons and routes every control's
        // click to onClick.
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
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler, since later methods such as updateMusicControls
        // and the receivers use recyclerView directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needsTrackInfo;
        // Reads back the keys written in onSaveInstanceState, so both methods must use the same
        // key strings.
        if (savedInstanceState != null) {
            needsTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = needsTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as needing track info, which makes the playlist
            // load below use a maximum age of 0.
            if (pendingTrackInfoItem != null) {
                needsTrackInfo = true;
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
            // Restores the deferred refresh indicator, the refresh menu switch and the expandable
            // flag, so a recreated activity keeps showing an expansion in progress.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needsTrackInfo = false;
        }

        // Parse the intent
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so recreation after rotation does not
        // start autoplay again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Three paths: an idle manager with an expandable playlist loads the saved file, an idle
        // manager with a fixed playlist builds it from resources right away, and a busy manager is
        // left to report through broadcasts.
        if (!Audio594635_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio594635_track_types,
                    R.array.Audio594635_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge;
                if (showingTrackInfo || needsTrackInfo) {
                    // A maximum age of 0 is passed whenever a track-info dialog is showing or
                    // being fetched.
                    maxAge = 0;
                } else {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, passed as the file's maximum
                    // age.
                    maxAge = 24 * 60 * 60 * 1000;
                }
                loadPlaylistFile(maxAge);
            } else {
                // Fixed playlists are built synchronously with the same id, modes and owner class
                // that expandPlaylist uses, then shown through refreshPlaylistAdapter.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.id = "Audio594635/playlist_23";
                pe = pe.addTracks(this,
                        R.array.Audio594635_track_files,
                        R.array.Audio594635_track_titles,
                        R.array.Audio594635_track_descriptions,
                        R.array.Audio594635_track_types);
                pe.loadMode = Playlist.LoadMode.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.ownerClassName = getClass().getName();
                playlist = pe.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandable flag is worked out from the resources; after
            // recreation the restored flag is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio594635_track_types,
                        R.array.Audio594635_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The manager is already expanding, so the refresh indicator is shown until
            // PLAYLIST_EXPANDED or an expansion error arrives.
            if (Audio594635_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Remember the current device rotation
        WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take its colors from the toolbar theme.
        applyThemeColor(-1);
    }

    private int lastRotation = -1;
    /**
     * Runs on binding: stores the service, refreshes the controls, resumes blinking for a paused
     * track, reconciles playlists with the service and then carries out any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service instance is read through the binder's serviceRef; it may be null, so the
            // steps below check it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateMusicControls();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's playlist with
                // a clean start position.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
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

                // An explicit AutoPlayTrack wins over the generic pending flag, which plays index
                // 0; both are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn after the playlist may have been swapped, since the mode
            // getters fall back to it.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On binding the cache service selects its file and merges the activity's cache data file into
     * it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile(BANNER_AD_CACHE_FILENAME);
            cacheService.loadAndMerge("Audio594635_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName arg0) {
            // Clears the flag and the controller reference when the cache service goes away.
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * Stored preferences win; readSavedRepeatMode returns OFF when nothing is stored, so the
     * playlist, service and default fallbacks run only when it returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode storedMode = readSavedRepeatMode();
        if (storedMode != null) return storedMode;

        if (playlist != null) {
            return playlist.repeatMode;
        } else if (audioService != null) {
            return audioService.getRepeatMode();
        } else {
            return Playlist.RepeatMode.OFF;
        }
    }

    /**
     * Same order as getRepeatMode: stored value first, then the playlist, the service and finally
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode storedMode = readSavedShuffleMode();
        if (storedMode != null) return storedMode;

        if (playlist != null) {
            return playlist.shuffleMode;
        } else if (audioService != null) {
            return audioService.getShuffleMode();
        } else {
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
    }

    /**
     * SHUFFLE keeps the current drawable and paints it with the primary color; every other mode
     * resets the drawable and uses the accent color, so the off state looks dimmer.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, reshuffling where needed,
     * then updates the icon, saves the mode and shows the message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is reshuffled only when there is no local playlist or
            // hasSameOrder reports a different order from the local one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Save mode
        SharedPreferences mPrefs = getPrefs();
        if (mPrefs != null) {
            SharedPreferences.Editor ed = mPrefs.edit();
            if (ed != null) {
                // Stored by enum name, which readSavedShuffleMode turns back with valueOf; commit
                // writes synchronously, so the value is stored before the toast shows.
                ed.putString(PLAYLIST_MODE, shuffleMode.name());
                ed.commit();
            }
        }
        // The options menu passes null, so a mode chosen there changes without a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both in the
     * primary color; OFF and anything else get the plain drawable in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service's repeat mode is set before the playlist's, then the icon, the stored preference
     * and the optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save mode
        SharedPreferences mPrefs = getPrefs();
        if (mPrefs != null) {
            SharedPreferences.Editor ed = mPrefs.edit();
            if (ed != null) {
                // Stored under REPEAT_MODE by enum name, so readSavedRepeatMode can restore it
                // with valueOf.
                ed.putString(REPEAT_MODE, repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The manager service is asked to load the JSON file if it is younger than the given age;
     * PlaylistManagerReceiver handles the outcome, adopting a loaded playlist or expanding a new
     * one when loading fails.
     */
    private void loadPlaylistFile(long maxAgeMillisec) {
        final Intent loadIntent = new Intent("com.mivorio.dev897117.app1034306.Audio594635.PlaylistManager.action.LOAD", null, this, Audio594635_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594635_playlist.json");
        loadIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisec);
        this.startService(loadIntent);
    }

    /**
     * Publishes an empty playlist shell carrying the id, load mode, current modes and owner class,
     * then asks the manager to fill it from the resource arrays and save it; the refresh indicator
     * runs until PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        // The application context is used for the intent, so it does not tie the service request
        // to this activity instance.
        final Intent expandIntent = new Intent("com.mivorio.dev897117.app1034306.Audio594635.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio594635_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Audio594635/playlist_23";
        pe.loadMode = Playlist.LoadMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audio594635_PlaylistManager.setCurrentPlaylist(pe.build());

        expandIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594635_track_files);
        expandIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594635_track_titles);
        expandIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594635_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594635_track_types);
        expandIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594635_playlist.json");
        expandIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshIndicator();
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, restores the saved scroll
     * and then settles any pending autoplay once both playlist and service are present.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio594635);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist == null || audioService == null) {
            // Not ready
        } else if (autoPlayTrack >= 0) {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            // Autoplay starts only on a stopped service, or a paused one on another playlist; for
            // example a paused track of this same playlist, or anything playing, is left alone,
            // and the pending request is dropped either way.
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            // Automatically start playing the first item
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Puts the bar back to 0 and the label to 0:00; the bar is looked up again when onStop has
     * cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Scrolls to the first row saved by saveListScroll, or to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), plus the
     * playlist's playback state name and current index, in this activity's own preferences.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1) topIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", topIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Mode preferences live in a named file, separate from the per-activity preferences used for
     * scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev897117.app1034306.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name, so
            // only values written with name() by setRepeatMode belong under this key.
            return Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same rule as the repeat mode: the stored string must be a ShuffleMode constant name
            // written by setShuffleMode.
            return Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private boolean isPlayingThisPlaylist() {
        // Central test used by the controls, the receivers and the menus: false when either side
        // is missing or the service holds a different playlist.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean cachedFileExists(String fileName) {
        // True only with a bound cache service, a non-empty name and an existing file at the path
        // the service reports.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void replacePlaylistIfNeeded(Playlist newPlaylist) {
        // The receivers call this after they have already stored newPlaylist in the playlist
        // field, so the matches check compares the service's playlist with the new one itself.
        if (audioService == null || newPlaylist == null) return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.reset();
            // When the service's playlist does not match but describes the same playlist, the
            // current track is carried over; a different playlist in the service is left untouched
            // and newPlaylist is not handed over.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                int currentIndex = servicePlaylist.getCurrentIndex();
                // The service's own index is kept when it still points at the service's current
                // item; otherwise the item is searched in newPlaylist, first as an item and then
                // by URI, with -1 when the service has no current item.
                if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentIndex = newPlaylist.indexOf(currentItem);
                        if (currentIndex == -1) {
                            currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                // For example an index of 4 in a new five-track list is applied, while -1 or 7
                // leaves newPlaylist's own index unchanged.
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }
            // Copies the service's playback state so the new playlist shows the same state as the
            // old one.
            newPlaylist.playbackState = audioService.getState();
        }
        // Reached with no service playlist, with a matching one, or with the same playlist after
        // its index was carried over.
        audioService.setPlaylist(newPlaylist);
        audioService.resumePosition = 0;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the manager's broadcasts: a loaded or expanded playlist replaces the current one, a
     * failed load starts an expansion, and an expansion error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev897117.app1034306.Audio594635.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when a service exists and
                // either has no playlist or holds this activity's current one, so the service is
                // moved onto the new playlist below.
                boolean serviceUsesPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the result through its static current playlist; the stored
                // repeat and shuffle modes are applied to it because the file may hold other
                // values.
                Playlist tempPlaylist = Audio594635_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    replacePlaylistIfNeeded(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded playlist is written back right away through the manager.
                    savePlaylistFile();

                    if (serviceUsesPlaylist) {
                        // Non-null here, since serviceUsesPlaylist can only be true with a service
                        // present.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Controls are refreshed and blinking resumes if the service is paused on this
                    // playlist.
                    updateMusicControls();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev897117.app1034306.Audio594635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If the playlist could not be loaded, go get a new one
                expandPlaylist();
                
            } else if ("com.mivorio.dev897117.app1034306.Audio594635.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without saving, because the expansion was
                // requested with SAVE_AFTER_EXPANDING; the refresh indicator stops even when no
                // playlist came back.
                boolean serviceUsesPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist tempPlaylist = Audio594635_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    replacePlaylistIfNeeded(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshIndicator();
                
            } else if ("com.mivorio.dev897117.app1034306.Audio594635.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev897117.app1034306.Audio594635.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is a PlaylistStatus name; only ERROR_EXPANDING ends the refresh
                // indicator, other errors leave the screen unchanged.
                String statusText = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    } 
                }
            }
        }
    }

    /**
     * Mirrors the audio service's state, position, title and error broadcasts onto the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts that are not for the currently playing playlist
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.STATE");
                intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name, since valueOf throws on
                // any other string.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusName);
                switch (state) {
                    // Update the displayed status
                    case Preparing:
                        // Preparing already shows the pause button and resets the position, so the
                        // controls react before playback actually starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showStatusText();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showStatusText();

                        // A stopped service clears the title, unless it still shows the no-track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // A full refresh also restarts the one-second progress loop for the
                        // playing track.
                        updateMusicControls();
                        updatePlayPauseButtons(true);
                        showStatusText();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking time label; a later
                        // Preparing, Playing or Stopped state stops it again through
                        // showStatusText.
                        updatePlayPauseButtons(false);

                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }
                // Also update the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates pushed by the service, in addition to the polling done by
                    // progressUpdater.
                    int currentPosition = intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track placeholder; a non-empty text while the
                // service is stopped clears the title instead, unless the placeholder is showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Playback has stopped - clear the title
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev897117.app1034306.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; an error broadcast without a message is
                // ignored.
                String newStatusText = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE");
                if (newStatusText == null) {
                    return;
                }

                setTrackTitle(newStatusText);
            }
        }
    }

    /**
     * Stops the blink and leaves the time label visible; nothing happens until setCurrentTimeText
     * has cached the label.
     */
    private void showStatusText() {
        if (blinkTask != null && currentTimeView != null) {
            // Stop blinking
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String newTitle) {
        // statusText is updated even when no title view exists yet, so the text can be restored
        // after recreation.
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Both buttons share one listener and are told apart by whichButton; the cancel listener
     * covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks external storage, a valid index, a non-live track and, for the ringtone type, a phone
     * radio, then hands the item, the playlist folder and the type to SetRingtoneService; each
     * failure shows its own toast.
     */
    private void setRingtoneFromTrack(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only TYPE_RINGTONE needs a phone radio; notification and alarm sounds are
                // allowed on devices without one.
                if (!this.hasNonGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_TYPE", type);
                this.startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here are valid; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private static boolean isExternalStorageMounted() {
        // Compares with the state string Environment reports for mounted storage.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) write access is assumed; from M on Settings.System.canWrite decides.
        int systemVersion = Build.VERSION.SDK_INT;
        boolean writeAllowed = systemVersion >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
        return writeAllowed;
    }

    /**
     * Second step of the ringtone flow: asks for storage write permission, through an explanation
     * dialog when the platform suggests one, or sets the sound at once when it is already granted.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        // The request is recorded first so onRequestPermissionsResult can finish it with the same
        // track.
        pendingPermissionRequest = requestCode;
        pendingItemIndex = trackIndex;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        // Anything other than PERMISSION_GRANTED takes the request path.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    // The positive button requests with the stored request code; any other button
                    // ends the flow by clearing both pending fields.
                    public final void onClick(DialogInterface arg0, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission.
                                ActivityCompat.requestPermissions(Audio594635.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface arg0) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio594635.this,
                        new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" },
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Request code 1 sets a ringtone, 2 a notification sound and 3 an alarm; the
                // pending fields are cleared afterwards since no callback follows.
                case 1: {
                    this.setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * First step of the ringtone flow: after a confirmation dialog the system write-settings
     * screen opens, and onActivityResult continues with the storage permission step if access was
     * granted.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = trackIndex;
        // Show an explanation to the user asynchronously; after the user
        // sees the explanation, request the permission.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface arg0, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request write settings permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Points the settings screen at this app's own package entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev897117.app1034306"));
                        startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface arg0) {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Only the write-settings request is handled here: if access was granted and a request is
     * pending the storage step runs, otherwise the pending request is dropped; every result also
     * reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case CODE_WRITE_SETTINGS_PERMISSION: {
                if (this.canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                        this.requestRingtonePermission(pendingPermissionRequest, pendingItemIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0x1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 0x2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 0x3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared after every result, granted or not, so a later flow
        // starts clean.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Check for changes to the playlist
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio594635_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylistFile(maxAge);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position is saved on every pause so restoreListScroll can return to it.
        saveListScroll();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // START is used for binding only; playback is later requested with the service's own
            // play action.
            final Intent startIntent = new Intent("com.mivorio.dev897117.app1034306.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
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

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.Audio594635.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594635.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594635.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594635.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateMusicControls();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Brings the cache state of each playlist item in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask {
        Audio594635 activity;

        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean somethingChanged = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // The two preference switches are read once per run, so a change during the loop
                // has no effect until the next run.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands in for the
                    // current item.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    somethingChanged = false;
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String key = item.uri;
                        boolean isCurrentItem = item.isSameItem(currentItem);
                        if (activity.cacheService.isInCache(key)) {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            // A pinned entry is unpinned when caching is off or its file is gone.
                            if (cacheItem.pinned) {
                                if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(key, false);
                                    somethingChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(key, true);
                                } else {
                                    activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                }
                                somethingChanged = true;
                            }
                            // The state is read from cacheItem as it was fetched above.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries are downloaded only with auto-download on and only
                            // for downloadable, non-live items.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!sameList || !isCurrentItem)) {
                                activity.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                somethingChanged = true;
                            }
                        }
                        // The current item's entry follows the service: STREAMING or PLAYING while
                        // it plays, PAUSED while paused, and unchanged otherwise.
                        if (sameList && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                }
                                somethingChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                somethingChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pinned and downloaded checks run; unchanged
                    // entries skip ahead with continue, so somethingChanged turns true only when
                    // an entry is rewritten.
                    int itemCount = activity.playlist.size();
                    somethingChanged = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String key = item.uri;
                        if (activity.cacheService.isInCache(key)) {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            if (cacheItem.pinned) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(key, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(key, true);
                                } else {
                                    activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                }
                            }
                            somethingChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return somethingChanged;
        }
        
        protected final void onCancelled() {
        }

        protected final void onPostExecute(final Object result) {
            // Rows are redrawn only for a finished run that changed something and while the list
            // view still exists.
            Boolean somethingChanged = (Boolean)result;
            if (isCancelled() || !somethingChanged || activity.recyclerView == null) return;
            final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDestroy() {
        // If the track info task is running, cancel it
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio594635_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            // Clearing bindRequested lets the next onStart bind again.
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
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up afresh; a null seekBar also
        // ends the progressUpdater loop.
        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
        showStatusText();
    }

    /**
     * Empty or null messages are ignored.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add the share action display
        if (shareActionEnabled) {
            MenuItem shareAction = menu.findItem(R.id.share); 
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Add the refresh action display
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's createOptionsMenu gives the final result.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it shows, so onPrepareDialog can
        // return to the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleItem;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                MenuItem repeatItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatItem = repeatSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case OFF:
                    default:
                        repeatItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
                }
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the scroll first so the rebuilt list can return to the same row.
                saveListScroll();
                expandPlaylist();
                String event = getEventName();
                String activityTitle = getString(R.string.Audio594635_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio594635");
                itemHandled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only once a playlist exists; without one the item falls
                // through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                // Builds the text from the service's now-playing text and, for a remote current
                // item, its URI; without a service track it uses the playlist's current item, and
                // the last fallback uses currentPlayingIndex.
                String activeShareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            activeShareText = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (activeShareText.length() > 0) {
                            activeShareText = activeShareText + " ";
                        }
                        activeShareText = activeShareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    activeShareText = buildListeningText(playlist.getCurrentItem());
                }
                if (activeShareText.length() == 0) {
                    activeShareText = getString(R.string.listening_to, TrackNames.getName(this, this.currentPlayingIndex));
                }
                String shareText = activeShareText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                itemHandled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // stop audio services
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;
        }
        return itemHandled || super.onOptionsItemSelected(item);
    }

    /**
     * For example title Song, album Best, no artist and year 1999 give Song (Best, 1999); with a
     * remote item its URI follows after a space; with no title only the URI is used, and the
     * result always goes through the listening_to string.
     */
    private String buildListeningText(AudioItem currentItem) {
        String trackDetails = "";
        if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
            trackDetails = currentItem.title;
            String album = currentItem.album;
            String artist = currentItem.artist;
            String year = currentItem.year;

            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasAlbum || hasArtist || hasYear) {
                trackDetails += " (";
                if (hasAlbum) {
                    trackDetails += album;
                    if (hasArtist) {
                        trackDetails += ", " + artist;
                        if (hasYear) {
                            trackDetails += ", " + year;
                        }
                    } else if (hasYear) {
                        trackDetails += ", " + year;
                    }
                } else { // no album
                    if (hasArtist) {
                        trackDetails += artist;
                        if (hasYear) {
                            trackDetails += ", " + year;
                        }
                    } else if (hasYear) {
                        trackDetails += year;
                    }
                }
                trackDetails += ")";
            }
            if (currentItem.isRemote()) {
                if (trackDetails.length() > 0) {
                    trackDetails += " ";
                }
                trackDetails += currentItem.uri;
            }
        } else if (currentItem != null && currentItem.uri != null && currentItem.uri.length() > 0) {
            trackDetails = currentItem.uri;
        }
        return getString(R.string.listening_to, trackDetails);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case Audio594635.SHOW_TRACKINFO_DIALOG_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                // The info view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;

            case Audio594635.SHOW_PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch, forgets the pending item
                // and removes the dialog, so no info dialog appears later.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(Audio594635.SHOW_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case Audio594635.SHOW_TRACKINFO_DIALOG_ID:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (!this.showingTrackInfo || trackInfoView == null) return;
                // Populate the UI from the instance variables
                TextView trackTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (trackTitleView != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    trackTitleView.setText(title);
                }

                // Each optional section shows its heading, divider and text only when the value is
                // non-empty; otherwise all three are hidden.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastInfoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastTitle != null) {
                        shoutcastTitle.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastInfoView != null) {
                        shoutcastInfoView.setText(trackInfoShoutcast);
                        shoutcastInfoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastTitle != null) {
                        shoutcastTitle.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastInfoView != null) {
                        shoutcastInfoView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out; an
                        // immediate scrollTo could land before the content has its height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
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
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                break;

            case Audio594635.SHOW_PROGRESS_DIALOG_ID:
                // The item is copied to a final local so the listeners below can read it after the
                // field is cleared.
                final AudioItem item = this.pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream fetches stream info only when hasNewHtml accepts its URI;
                        // otherwise the dialog shows the empty info from TrackInfo2.empty().
                        if (hasNewHtml(item.uri)) {
                            this.pendingTrackInfoItem = item;
                            StreamInfoTask infoTask = new StreamInfoTask(new StreamInfoTask.ItemListener() {
                                @Override
                                public void onLoaded(TrackInfo2 info) {
                                    showStreamInfo(item, info);
                                }
                            });
                            this.trackInfoTask = infoTask;
                            infoTask.execute(new String[]{item.uri});
                        } else {
                            showStreamInfo(item, TrackInfo2.empty());
                        }
                        break;
                    }
                    this.pendingTrackInfoItem = item;
                    // The listener clears the task and pending item, then posts to the main thread
                    // to remove the progress dialog, fill the fields from the tags with empty
                    // strings for missing ones, and show the info dialog.
                    TrackInfoListener trackInfoListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo tags) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler == null) return;

                            mainHandler.post(new Runnable() {
                                public final void run() {
                                    removeDialog(SHOW_PROGRESS_DIALOG_ID);
                                    trackInfoTitle = item.title != null && item.title.length() > 0
                                            ? item.title : getString(R.string.track_has_no_title);
                                    trackInfoArtist = tags != null && tags.artist != null ? tags.artist : "";
                                    trackInfoAlbum = tags != null && tags.album != null ? tags.album : "";
                                    trackInfoYear = tags != null && tags.year != null ? tags.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(SHOW_TRACKINFO_DIALOG_ID);
                                }
                            });
                        }
                    };
                    // Asset tracks are opened under the playlist folder, for example folder
                    // Audio594635 and URI track.mp3 give Audio594635/track.mp3; with no playlist
                    // the folder Audio594635 is used.
                    if (item.isAsset()) {
                        // This is a file in the app's assets
                        AssetInfoTask infoTask = new AssetInfoTask(trackInfoListener);
                        this.trackInfoTask = infoTask;
                        try {
                            String key = item.uri;
                            String dataFolder = playlist != null ? playlist.folder : "Audio594635";
                            if (dataFolder != null && !"".equals(dataFolder)) {
                                key = dataFolder + "/" + key;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(key);
                            infoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(SHOW_PROGRESS_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other URIs are read by MetadataLoader, which reports through the same
                        // listener.
                        MetadataLoader metadataLoader = new MetadataLoader(trackInfoListener);
                        this.trackInfoTask = metadataLoader;
                        metadataLoader.execute(new String[]{item.uri});
                    }

                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            public final void run() {
                                removeDialog(SHOW_PROGRESS_DIALOG_ID);
                            }
                        });
                    }
                }
            break;

            default: {
            }
        }
    }

    /**
     * Clears the fetch state, then on the main thread swaps the progress dialog for the info
     * dialog filled from the stream result.
     */
    private void showStreamInfo(final AudioItem item, final TrackInfo2 result) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (mainHandler == null) return;

        mainHandler.post(new Runnable() {
            public final void run() {
                Audio594635.this.removeDialog(SHOW_PROGRESS_DIALOG_ID);
                setStreamTrackInfo(item, result);
                trackInfoScrollY = 0;
                // Show the metadata in the dialog
                showingTrackInfo = true;
                Audio594635.this.showDialog(SHOW_TRACKINFO_DIALOG_ID);
                hasNewHtml(item.uri);
            }
        });
    }

    /**
     * A real result puts the song title two lines under the item title and builds the status,
     * listener, peak, maximum and bitrate lines; with no result only the title and description are
     * set.
     */
    private void setStreamTrackInfo(AudioItem item, TrackInfo2 result) {
        String details;
        // The test is by reference against TrackInfo2.empty(), so only that object counts as no
        // result.
        if (result != null && result != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + newline + newline + result.getSongTitle() : item.title;
            details = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            details = "";
        }
        // Artist, album and year are cleared so no values from an earlier track remain in the
        // dialog.
        trackInfoShoutcast = details;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Preference keys for the stored shuffle and repeat modes in the getPrefs file.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Ids for the managed dialogs handled by onCreateDialog and onPrepareDialog.
     */
    private static final int SHOW_TRACKINFO_DIALOG_ID = 2;
    private static final int SHOW_PROGRESS_DIALOG_ID = 3;
    /**
     * Name of the file the cache service selects when it connects.
     */
    private static final String BANNER_AD_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Request code for the write-settings screen, matched in onActivityResult and kept apart from
     * the permission request codes 1 to 3.
     */
    private final static int CODE_WRITE_SETTINGS_PERMISSION = 50;

}
