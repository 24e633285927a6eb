/*
 * Shows one playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle,
 * repeat and seek controls, and drives playback by sending Intents to a bound AudioService. The
 * playlist comes from one of two sources. It is built directly from string-array resources, or,
 * when some tracks need expanding, it is loaded, expanded and saved through
 * Audio594650_PlaylistManager, which replies with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * undoes both; audioConnection and syncServicePlaylist reconcile the activity's playlist with the
 * one the service holds. Long-pressing a track offers ringtone, notification and alarm sounds,
 * sharing, cache downloads and a track-info dialog. Shuffle and repeat modes are persisted in
 * SharedPreferences and win over the playlist's own settings.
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
 * Acts as the click listener for the control buttons and as both PlaylistAdapter callbacks;
 * refreshPlaylistView passes this instance to the adapter in all of those roles.
 */
public class Audio594650 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean debugEnabled = true;
    /**
     * Static, so every instance of this activity shares one policy; shouldShowAds asks it with the
     * key "none".
     */
    private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();
    /**
     * Looked up again in updateControls and set to null in onStop, so broadcast handlers and
     * progressUpdater skip seek updates until controls are rebuilt. Its range is the service's
     * duration, in the same units that TimeFormatter.format receives.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set and cleared only by the cacheConnection callbacks.
     */
    private boolean cacheBound;
    private TextView trackTitleView;
    /**
     * Holds the background colour from applyColors; a -1 argument leaves the previous value in
     * place.
     */
    private int listBackgroundColor;
    private CacheHolder cacheSession;
    /**
     * Comes from the binder in audioConnection and is set to null in onDestroy; nearly every
     * control path checks it for null, because the user can act before the bind completes.
     */
    private AudioService audioService;
    /**
     * Comes from cacheConnection; while it is null, context-menu cache actions fall back to
     * starting AudioCacheService with DOWNLOAD or DELETE intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * Parameters and locals named trackIndex shadow this field in several methods. The share
     * fallbacks read the field itself, through this.trackIndex or the unqualified name in
     * onOptionsItemSelected.
     */
    int trackIndex = -1;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored as
     * "NeedRefreshAction".
     */
    private boolean needRefresh;
    /**
     * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
     * can start the spinner once the item is created. It is saved across recreation.
     */
    private boolean progressRunning;
    /**
     * Last text given to setTrackTitle, kept even when no view exists yet. Several handlers
     * compare it with the no_track string before overwriting it, and it is saved as "StatusText".
     */
    private String trackTitleText;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The three receivers are created and registered in onStart and set to null in onStop; the
     * null checks stop a second registration of the same receiver.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop; the task itself checks isCancelled between playlist items.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Non-null only while the options menu contains the refresh item, which needs needRefresh to
     * be true; startProgress and stopProgress drive its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Null until onCreate builds the playlist or a PlaylistManager broadcast supplies one.
     * audioConnection may swap it for the service's own instance of the same playlist.
     */
    private Playlist playlist;
    /**
     * Together with pendingTrackIndex, carries a sound request across the write-settings screen
     * and the storage-permission prompt. The request code is 1 for a ringtone, 2 for a
     * notification sound and 3 for an alarm sound; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick mode toggles replace the text on screen instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Replaced by applyThemeColors, which onCreate calls. primaryColor tints the transport
     * buttons, the texts and the active shuffle or repeat indicator, and secondaryColor tints
     * inactive indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; together with
     * bindRequested it prevents duplicate bindService calls.
     */
    private boolean serviceBound = false;
    /**
     * These enable flags gate both adding a context-menu entry and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean shareContextEnabled = true;

    /**
     * True only when the service is bound and its playlist isSamePlaylist this one. Controls and
     * broadcasts depend on this.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install time, so this returns
     * true; from API 23 on, Settings.System.canWrite reports whether the user granted it on the
     * system settings screen.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Returns false only when the device reports PHONE_TYPE_NONE; if no TelephonyManager is
     * available, the device is treated as having telephony. A false result hides the ringtone
     * entry and makes setTrackAsRingtone refuse the ringtone type.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount (MEDIA_MOUNTED_READ_ONLY) or any other state
     * returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    @Override
    protected final void applyColors(int backgroundColor, int themeColor) {
        if (backgroundColor != -1) {
            listBackgroundColor = backgroundColor;

            final LinearLayout container;
            container = (LinearLayout)findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(listBackgroundColor);
            }
        }

        applyThemeColors(themeColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also needs telephony; the notification and alarm entries do not.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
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
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getString(R.string.Audio594650_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio594650");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio594650_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown only when the shared policy allows them for the key "none".
        return adPolicy.isAllowed(this, "none");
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SETTINGS_READY) {
            if (canWriteSettings()) {
                // Go get storage permission.
                if (pendingRequestCode != -1) {
                    if (pendingTrackIndex != -1) {
                        requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                    }
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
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
        if (v == null)
            return;

        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // This playlist is handed to the service and resumePosition is zeroed before PLAY
                // is sent, so the TRACK_INDEX extra refers to this list; with no playlist the
                // index sent is 0.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                // Building the Intent from the service's own action string and class targets the
                // running service; startService delivers it to the service's onStartCommand.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Pass in the track index so the service can get the actual track.
                intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX",
                        ((playlist != null) ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio594650_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio594650");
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
            // Previous: with the service on this list the service steps back, otherwise only the
            // local cursor moves and the list is redrawn so the highlighted row follows.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // SEQUENTIAL switches to SHUFFLE and any other mode switches to SEQUENTIAL, with a
            // toast naming the new state.
            Playlist.ShuffleMode shuffle = getShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
            // OFF, with a toast for each step.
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == -1)
            return super.onContextItemSelected(item);
        final int groupId = item.getGroupId();
        final int trackIndex = item.getItemId();
        Intent intent = null;
        switch (groupId) {
            case 1:
                // If WRITE_SETTINGS is already granted, the chain goes straight to the storage
                // permission; otherwise the user is first sent to the settings screen, and
                // onActivityResult resumes the chain afterwards.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionThenSet(1, trackIndex);
                    else
                        requestSettingsPermission(1, trackIndex);
                }
                handled = true;
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionThenSet(2, trackIndex);
                    else
                        requestSettingsPermission(2, trackIndex);
                }
                handled = true;
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionThenSet(3, trackIndex);
                    else
                        requestSettingsPermission(3, trackIndex);
                }
                handled = true;
                break;

            case 4: {
                if (shareContextEnabled) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            // The share text comes from formatNowPlaying and is sent as text/plain
                            // with ACTION_SEND; a missing item or playlist shows a toast instead,
                            // and no activity is started.
                            String shareText = formatNowPlaying(track);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        TrackNames.getName(this, this.trackIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                handled = true;
                break;
            }
            // Group 12 downloads only items that are downloadable and not live streams. With the
            // cache service bound it calls downloadFile directly; without it, a DOWNLOAD intent
            // with AUTOPLAY false starts AudioCacheService.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        Intent downloadIntent;
                        if (audioCacheService == null) {
                            downloadIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                handled = true;
                break;
            }
            // Group 13 cancels a download only through a bound cache service; unlike download and
            // delete, it has no intent fallback.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                handled = true;
                break;
            }
            // Group 11 downloads a track and plays it once the download finishes, under the same
            // downloadable and not-live conditions as group 12.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // With flags 0, getService returns an existing PendingIntent when the
                        // request code and intent match, and extras do not count in that match.
                        // Without distinct codes, a later play request could reuse an earlier
                        // one's extras (such as the track index).
                        int playRequestCode = IdGenerator.next();
                        // A literal PLAY action and AudioService.class are used here instead of
                        // audioService's getters, so this path also works while audioService is
                        // null.
                        Intent playIntent = new Intent("com.mivorio.dev897117.app1034306.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_ID", playlist.id);

                        // Besides the track index, the play intent carries the playlist id, the
                        // playlist manager's prefix, an optional loading title and a PendingIntent
                        // that sends a load request for the saved playlist JSON.
                        playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_MANAGER_PREFIX", Audio594650_PlaylistManager.getPrefix());

                        // Pass a title so it can be shown while loading.
                        final String title = audioItem.title;
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TITLE", title);

                        // Pass an intent that loads the playlist.
                        Intent loadIntent = Audio594650_PlaylistManager.createLoadIntent(this,
                                "Audio594650_playlist.json");
                        PendingIntent loadPending = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_LOAD_INTENT",
                                loadPending);

                        // The PLAY command is run once the download is done.
                        PendingIntent pendingPlay = PendingIntent.getService(
                                this, playRequestCode, playIntent, 0);
                        // A bound cache service receives the PendingIntent directly. Otherwise it
                        // travels as AUTOPLAY_INTENT in a DOWNLOAD intent with AUTOPLAY set to
                        // true, and the event is logged either way.
                        if (pendingPlay != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio594650_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio594650");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                handled = true;
                break;
            }
            // Storing the item before showDialog matters because onPrepareDialog for
            // DID_GETTING_TRACK_INFO reads pendingTrackInfoItem to start the fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DID_GETTING_TRACK_INFO);
                    }
                }
                handled = true;
                break;
            }

            // Groups 14 and 15 both play the chosen track immediately and log a Play event.
            case 14:
            case 15:
                // User selected an item to be played immediately.
                playTrack(trackIndex);
                getEventName();
                getString(R.string.Audio594650_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio594650");
                handled = true;
                break;

            // Group 16 pauses only when the chosen row is the current track of this playlist in
            // the service; auto-resume is turned off and resumePosition zeroed before PAUSE is
            // sent.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Group 17 is the same guarded sequence as group 16 but sends STOP.
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Group 18 resets a track's progress. For the service's current track it also seeks to
            // 0 and, when the cache service is bound, zeroes the cached progress. For any other
            // track only the cache record is zeroed, which needs the cache service, and the rows
            // are redrawn only when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        // Stop the current track, then set the progress to 0.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        needUpdate = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            needUpdate = true;
                        }
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            }

            // Group 19 deletes a track's cached copy, through the bound service or a DELETE intent
            // as a fallback.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                handled = true;
                break;
            }
        }
        // Only groups that the switch does not list reach the superclass handler.
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // broadcastManager must exist before onStart registers the receivers and before any
        // handler uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio594650_activity_title);

        // The stub is inflated with the music_controls layout; with NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout instead of taking the stub's.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons switches their
        // visibility; the other buttons only need the click listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The adapter is attached later, in refreshPlaylistView, once a playlist exists.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // needUpdate ends up true when the track-info dialog was showing or a track-info fetch was
        // pending; it then lets loadPlaylist accept a saved playlist of any age.
        boolean needUpdate;

        // Reads back the keys that onSaveInstanceState writes, so the dialog fields, title text,
        // spinner request and refresh flags survive recreation.
        if (savedInstanceState != null) {
            needUpdate = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needUpdate;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                needUpdate = true;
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
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            needUpdate = false;
        }

        // Launch extras are read only on first creation, so a recreated activity does not replay
        // its AutoPlayTrack request; -1 means there is no request.
        Intent launchIntent = getIntent();
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is neither loading nor expanding, tracks that need expanding lead to a
        // LOAD of the saved playlist with the refresh item enabled; otherwise the playlist is
        // built synchronously from the resource arrays and shown at once.
        if (!Audio594650_PlaylistManager.isLoadingOrExpanding(this)) {
            // If there are any tracks that need to be expanded, set the flag
            // to refresh.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio594650_track_types,
                    R.array.Audio594650_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // Load the saved playlist; any age is accepted while the
                // track info is being shown.
                final long maxAge;
                // Not showing info, maxAge is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which
                // fits in an int before widening to long; with the dialog involved it is 0.
                if (showingTrackInfo || needUpdate)
                    maxAge = 0;
                else
                    maxAge = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
            }
            else {
                // The id string here matches the one in expandPlaylist, so both ways of building
                // the playlist give it the same id.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.id = "Audio594650/playlist_38";
                expander = expander.addTracks(this,
                        R.array.Audio594650_track_files,
                        R.array.Audio594650_track_titles,
                        R.array.Audio594650_track_descriptions,
                        R.array.Audio594650_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy, a fresh start only recomputes whether the playlist is
            // expandable, and shows the spinner if an expansion is running; the result arrives
            // later through PlaylistManagerReceiver, which onStart registers.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio594650_track_types,
                    R.array.Audio594650_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio594650_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DID_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                result = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DID_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Configure the refresh action.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning)
                startProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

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
    public boolean onOptionsItemSelected(android.view.MenuItem item) {

        boolean callSuper = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Re-save the current list position and expand the playlist again.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio594650_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio594650");
                callSuper = true;
                break;
            case R.id.goto_current_track:
                // There is no scroll-to-track action; the item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                callSuper = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                callSuper = true;
                break;
            // Sharing prefers the service's now-playing text, ignoring the no_track placeholder,
            // and appends the URI of a remote item. Without a service track it uses this
            // playlist's current item, and as a last resort it uses TrackNames with the trackIndex
            // field. For example, a title "Song" on a remote item gives listening_to("Song")
            // followed by a space and the item's URI.
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = formatNowPlaying(currentItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            TrackNames.getName(this, trackIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                callSuper = true;
                break;
            }
            // Shuffle and repeat items from the menu change and persist the mode with no toast,
            // because the text passed is null.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    callSuper = true;
                }
                else
                    callSuper = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    callSuper = true;
                }
                else
                    callSuper = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    callSuper = true;
                }
                else
                    callSuper = false;
                break;
        }
        return callSuper || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading, line;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until after the dialog has laid out
                                // its content, when the ScrollView has a height to scroll within.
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
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DID_GETTING_TRACK_INFO: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // A live stream's info is fetched with StreamInfoTask unless its URI equals
                    // lastErrorHtml, in which case the dialog opens at once with empty info;
                    // isDifferentHtml also returns false for a null URI.
                    if (item.type.isLiveStream()) {
                        if (isDifferentHtml(item.uri)) {
                            pendingTrackInfoItem = item;

                            StreamInfoTask.ItemListener callback =
                                    new StreamInfoTask.ItemListener() {
                                        @Override
                                        public void onLoaded(TrackInfo2 result) {
                                            showTrackInfo(item, result, null);
                                        }
                                    };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty(), null);
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoListener callback =
                                new TrackInfoListener() {
                                    @Override
                                    public void onTrackInfo(TrackInfo result) {
                                        showTrackInfo(item, null, result);
                                    }
                                };
                        // See if the item is in the assets.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String filePath = item.uri;
                                // For an asset, the path is the playlist folder, or "Audio594650"
                                // when there is no playlist, joined to the URI; an empty folder
                                // leaves the URI alone. For example, folder "music" and URI
                                // "a.mp3" open "music/a.mp3".
                                String folderPath = (playlist != null) ? playlist.folder : "Audio594650";
                                if (folderPath != null && !"".equals(folderPath))
                                    filePath = folderPath + "/" + filePath;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DID_GETTING_TRACK_INFO);
                                            fillTrackInfo(item, null, null);
                                            // This deliberately overwrites the item title that
                                            // fillTrackInfo just stored.
                                            trackInfoTitle = item.uri;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // A track that is neither a stream nor an asset has its metadata read
                            // from its URI by MetadataLoader.
                            MetadataLoader metadataTask = new MetadataLoader(callback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after a restore that had none, the
                    // progress dialog is removed through a post, so removal runs after the current
                    // show finishes.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DID_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                MenuItem item = submenu.findItem(getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio594650_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", trackTitleText);
    }

    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev897117.app1034306.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // All five service broadcasts share one receiver; the DEFAULT category is added to
            // each filter.
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1034306.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.Audio594650.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594650.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594650.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Runs before the service connects and shows the disabled state; onServiceConnected calls
        // it again with live data.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio594650_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these references makes setTrackTitle and updateControls look the views up
        // again.
        trackTitleView = null;
        seekBar = null;
        stopProgress();
        stopBlinking();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the pending request, then asks for confirmation. OK opens
     * ACTION_MANAGE_WRITE_SETTINGS for this package with RC_SETTINGS_READY, which returns to
     * onActivityResult; Cancel, any other button or dismissing the dialog clears the pending
     * request.
     */
    private void requestSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog attaches this one listener to both buttons, so the
                        // switch on which tells them apart.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev897117.app1034306"));
                                startActivityForResult(intent, RC_SETTINGS_READY);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Stores the pending request first. With WRITE_EXTERNAL_STORAGE already granted, the sound is
     * set at once and the request cleared; otherwise the system prompt is shown, after an
     * explanation when a rationale is due, and onRequestPermissionsResult finishes the job. For
     * example, group 2 asks with request code 2, which maps to TYPE_NOTIFICATION.
     */
    private void requestStoragePermissionThenSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode when the button is tapped, not
                                        // the requestCode value captured at the time the dialog
                                        // was created.
                                        ActivityCompat.requestPermissions(Audio594650.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Looks up the view once and then reuses it; the blinker reads the same field.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * With -1 the primary colour becomes the toolbar theme's primary text colour; if the theme
     * attribute is missing (id 0), the previous primaryColor stays. secondaryColor starts equal to
     * primary and becomes the theme's secondary text colour when the theme exists. Indicators get
     * secondary here, and the update indicator methods may tint them again.
     */
    private void applyThemeColors(int primaryColor) {
        // -1 means the color is taken from the toolbar theme.
        if (primaryColor == -1) {
            int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, id));
                this.primaryColor = primaryColor;
            }
        }
        else {
            this.primaryColor = primaryColor;
        }
        secondaryColor = this.primaryColor;
        int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            Context pc = ThemeUtils.getThemedContext(this, id);
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(pc, this.primaryColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentView = (TextView)findViewById(R.id.track_title);
        if (currentView != null) {
            currentView.setTextColor(this.primaryColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.primaryColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(this.primaryColor);
        }
    }

    /**
     * The checks run in order: external storage mounted, playlist present, index valid and item
     * found, not a live stream, and telephony present for the ringtone type. Each failure shows
     * its own toast; passing all of them starts SetRingtoneService with the item, the playlist
     * folder and the type.
     */
    private void setTrackAsRingtone(int trackIndex, int ringtoneType) {
        boolean externalReady = isExternalStorageMounted();
        if (externalReady) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Cannot set a ringtone from a stream.
                        String toastText = getString(R.string.unable_to_set_live_stream,
                                 getSoundTypeName(ringtoneType));
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String toastText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this activity and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Lowercases "Audio" and appends "_event", which gives "audio_event".
     */
    private static String getEventName() {
        String title = "Audio";
        String eventName = title.toLowerCase() + "_event";
        return eventName;
    }

    // Toggles the current time view on and off while paused.
    private Blinker blinker = new Blinker(new Runnable () {
        @Override
        public void run() {
            // Each tick applies titleVisible and then flips it, so visible and invisible
            // alternate; before currentTimeView has been looked up, a tick does nothing.
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Configures an empty playlist (id, modes, owner), publishes it through setCurrentPlaylist,
     * then sends EXPAND with the resource ids of the four track arrays and the JSON file name,
     * with saving requested afterwards. Completion arrives as PLAYLIST_EXPANDED or as an ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594650.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio594650_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio594650/playlist_38";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The playlist is published before startService, because the service handles the intent
        // asynchronously and expects to find it then.
        Audio594650_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio594650_track_files);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio594650_track_titles);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio594650_track_descriptions);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio594650_track_types);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME",
                "Audio594650_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startProgress();
    }

    /**
     * With the refresh item present, its action view expands to show the spinner and
     * progressRunning becomes false; without it, progressRunning becomes true so
     * onCreateOptionsMenu can start the spinner later.
     */
    private void startProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressRunning = refreshMenuItem == null;
    }

    private void stopProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * The first call creates the adapter and later calls swap in the playlist; the scroll position
     * is restored after either. With a bound service, a launch-time autoPlayTrack is played when
     * the service is stopped, or paused on another playlist, and is consumed either way; otherwise
     * a pending auto-play starts track 0 under the same condition.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            final int resId = R.layout.audio_list_row_audio594650;

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, resId));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean playSame;
            if (autoPlayTrack >= 0) {
                playSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With nothing to auto-play, the method returns early and leaves autoPlayPending
                // as it is.
                if (!autoPlayPending)
                    return;
                playSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playSame)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * With a title, the details are appended in brackets. For example, title T with artist A and
     * year Y gives "T (A, Y)", with only album B it gives "T (B)", and with only year Y it gives
     * "T (Y)". A remote item then gets a space and its URI, an item without a title uses just its
     * URI, and the result is always wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Append the details as "title (artist, album, year)".
                if (hasArtist || hasAlbum || hasYear) {
                    String temp = title + " (";
                    if (hasArtist) {
                        temp += artist;
                        if (hasAlbum)
                            temp += ", " + album;
                        if (hasYear)
                            temp += ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear)
                            temp += year;
                    } else {
                        temp += album;
                        if (hasYear)
                            temp += ", " + year;
                    }
                    title = temp + ")";
                }
                if (audioItem.isRemote()) {
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    nowPlayingText = title;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        String text = getString(R.string.listening_to, nowPlayingText);
        return text;
    }

    /**
     * Asks the manager to load the saved JSON if it is no older than maxAge milliseconds; the
     * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594650.PlaylistManager.action.LOAD", null, this, Audio594650_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME",
                "Audio594650_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * With a result, the title gets the details after a blank line, and the server section lists
     * status (online when status is not 0), listeners, peak, maximum and bitrate. Without a
     * result, only the title is set and the server section is empty, which hides it. Artist, album
     * and year come from the file's tags, and are blank for a stream, which hides those sections.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info, TrackInfo tags) {
        String shoutcastText;
        if (info != null && info != TrackInfo2.empty()) {
            final String endl = System.getProperty("line.separator");
            trackInfoTitle =
                    (info.getSongTitle().length() > 0) ?
                            (item.title + endl + endl + info.getSongTitle()) :
                            item.title;
            shoutcastText =
                    getString(((info.status != 0) ?
                            R.string.metadata_status_online : R.string.metadata_status_offline)) + endl +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endl +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + endl +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + endl +
                            getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        trackInfoDescription = item.description;
    }

    /**
     * False unless the cache service is bound and the name is non-empty; otherwise it checks the
     * file at the path the service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * When the service's playlist does not match this activity's playlist, a different playlist is
     * left alone, while the same playlist gets its current track mapped into newPlaylist. The
     * service's index is kept if the item there is still the service's current item; otherwise the
     * item is searched for first by identity and then by URI. The service's state is copied onto
     * newPlaylist, which is then handed to the service. For example, index 4 now holding another
     * item, with the current item found at 7, gives current index 7.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Point the new playlist at the track the service is on.
                    int index = servicePlaylist.getCurrentIndex();
                    // Index -1, or an item at that index that is not the service's current item,
                    // means the position is stale and a search is needed.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // A service with no playlist also ends up here and receives newPlaylist directly.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Finds the seek bar if it is not cached, then zeroes both the bar and the current-time text.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * A private preferences file shared by the shuffle and repeat keys; it is separate from the
     * activity-level preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev897117.app1034306.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The saved value comes first, with OFF as the stored default; the playlist, then the service,
     * then OFF serve as fallbacks when no value is loaded.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = loadSavedRepeatMode();
        if (repeat == null) {
            if (playlist != null)
                repeat = playlist.repeatMode;
            else if (audioService != null)
                repeat = audioService.getRepeatMode();
            else
                repeat = Playlist.RepeatMode.OFF;
        }
        return repeat;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = loadSavedShuffleMode();
        if (shuffle == null) {
            if (playlist != null)
                shuffle = playlist.shuffleMode;
            else if (audioService != null)
                shuffle = audioService.getShuffleMode();
            else
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }

    /**
     * valueOf throws if the stored string is not a RepeatMode name; setRepeatMode writes only
     * name() values.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary colour; any other mode
     * resets the shuffle icon and tints it with the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local list is reshuffled when the mode becomes SHUFFLE. The service's list is reshuffled
     * only when hasSameOrder reports a different order from the local list, or when there is no
     * local list. The mode is then committed synchronously and toasted when text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist destPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (destPlaylist != null) {
            destPlaylist.shuffleMode = shuffleMode;
            boolean reallyShuffle = false;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // See if the service's playlist is the same ordered playlist as this one.
                if (playlist != null)
                    reallyShuffle = !destPlaylist.hasSameOrder(playlist);
                else
                    reallyShuffle = true;
            }
            if (reallyShuffle) {
                destPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end up with the primary
     * tint, while OFF and any other value use the plain icon and the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service, then the local playlist, then the indicator, then commits the
     * preference; a toast follows only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Empty or null text is ignored; otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0)
            return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Uses the activity's own preferences; "listIndex" defaults to 0, so a first run starts at the
     * top.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int first = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(first);
            }
        }
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible, or an empty list) stored
     * as 0, plus the playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1)
                first = 0;
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    // Save the current player state and track index.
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
     * Has three outcomes. With no seek bar, nothing happens. With the service playing this
     * playlist, the controls are enabled and filled from the service, and a position or duration
     * of -1 shows "0:00". Otherwise the controls are disabled and reset, the placeholder title is
     * shown and the rows are redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
        }
        else if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no view is cached or the current text is missing
                // or the placeholder; playTrack clears trackTitleView to force this.
                if (trackTitleView == null || trackTitleText == null
                        || trackTitleText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Starts the once-per-second progressUpdater loop only while playing; the
                    // runnable keeps posting itself.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // fromUser excludes the setProgress calls made by broadcasts and
                            // progressUpdater, so those updates never send a seek back to the
                            // service.
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        // Queue up the seek operation.
                                        audioService.seekTo(progress);
                                    }
                                    // Always set the text because we're updating it locally.
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
            );
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The text is stored even when no view is found, so onSaveInstanceState can still save it.
     */
    private void setTrackTitle(String title) {
        trackTitleText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stops the blinker and forces the time visible, so a pause that ends on an invisible tick
     * does not leave it hidden; without a cached time view it does nothing.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The visibility the blinker applies on its next tick.
     */
    private boolean titleVisible = false;
    /**
     * Created when the activity is constructed on the UI thread, so runnables posted from task
     * callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;

    private int displayRotation = -1;


    /** If this is set, we should try to play this track in the playlist
     * after it's completely restored.
     * Always initialized to -1.
     */
    private int autoPlayTrack = -1;
    /** True if the first track should be played once the playlist is loaded. */
    private boolean autoPlayPending;
    /** This is set to true if there are any tracks that need to be expanded. */
    private boolean playlistExpandable;

    /**
     * Reconciles the cache records for this playlist with the files on disk and the service's live
     * state, reading the activity's fields from a background thread; the activity field must be
     * set before execute. It returns whether any record changed, and onPostExecute then redraws
     * the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio594650 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean dataChanged = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean serviceHasThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is not on this playlist, AudioItem.empty() is the
                    // comparison item, so no row is treated as the service's current track.
                    AudioItem serviceCurrentItem = serviceHasThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // isCancelled is checked before each item, so onStop's cancel(true) ends
                        // the loop between items.
                        if (isCancelled())
                            break;
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String fromUri = item.uri;
                            boolean serviceCurrent = item.isSameItem(serviceCurrentItem);
                            if (activity.audioCacheService.isInCache(fromUri)) {
                                final CacheItem ci = activity.audioCacheService.getItem(fromUri);
                                // A pinned record whose file is gone, or whose caching is
                                // disabled, is unpinned. An unpinned DOWNLOADED record is pinned
                                // if its file exists and reset to NONE if not, and both count as
                                // changes.
                                if (ci.pinned) {
                                    boolean cached = cachingEnabled && activity.cachedFileExists(ci.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        dataChanged = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = cachingEnabled && activity.cachedFileExists(ci.fileName);
                                    if (cached)
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    else
                                        activity.audioCacheService.setItemState(fromUri,
                                                CacheItem.CacheState.NONE);
                                    dataChanged = true;
                                }
                                final CacheItem.CacheState cs = ci.state;
                                // With auto-download on, a QUEUED record is requested again, but
                                // only for downloadable items that are not live streams.
                                if (autoDownload && cs == CacheItem.CacheState.QUEUED) {
                                    // Be sure it's queued so it auto-downloads.
                                    boolean isDownloadable = item.isDownloadable();
                                    if (isDownloadable && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // service's current track is set back to STOPPED.
                                    if (cs == CacheItem.CacheState.PLAYING ||
                                            cs == CacheItem.CacheState.STREAMING) {
                                        if (!serviceHasThisPlaylist || !serviceCurrent) {
                                            activity.audioCacheService.setItemState(fromUri,
                                                    CacheItem.CacheState.STOPPED);
                                            dataChanged = true;
                                        }
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live service state; other service states leave the record as it
                            // is.
                            if (serviceHasThisPlaylist && serviceCurrent) {
                                CacheItem.CacheState state = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        state = CacheItem.CacheState.STREAMING;
                                    else
                                        state = CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                if (state != null) {
                                    activity.audioCacheService.setItemState(fromUri, state);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the pin and unpin pass runs.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String fromUri = item.uri;
                            if (activity.audioCacheService.isInCache(fromUri)) {
                                final CacheItem ci = activity.audioCacheService.getItem(fromUri);
                                if (ci.pinned) {
                                    boolean cached = cachingEnabled && activity.cachedFileExists(ci.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        dataChanged = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = cachingEnabled && activity.cachedFileExists(ci.fileName);
                                    if (cached)
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    else
                                        activity.audioCacheService.setItemState(fromUri,
                                                CacheItem.CacheState.NONE);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return dataChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean dataChanged = (Boolean) result;
            if (!isCancelled() && dataChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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

    /**
     * Connection callbacks for AudioService; they are the only place audioService is assigned.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Controls are refreshed from the service before the playlists are reconciled, and
            // blinking starts if this playlist is paused.
            updateControls();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service already holds a non-empty playlist that isSamePlaylist this one, the
            // activity adopts the service's instance, so both share one current index and state.
            // If the service has no playlist or an empty one, it is given this activity's list. If
            // it holds a different non-empty playlist, it is left untouched.
            if (playlist != null && audioService != null) {
                Playlist destPlaylist = audioService.getPlaylist();
                if (destPlaylist != null && destPlaylist.size() != 0) {
                    // Take over the service's instance of the same playlist.
                    if (playlist.isSamePlaylist(destPlaylist)) {
                        playlist = destPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(destPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // Auto-play is handled here when the playlist was ready before the service
                // connected; refreshPlaylistView covers the opposite order.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Run last, because the mode getters may fall back to the service once it is known.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection callbacks for AudioCacheService; on connect, the shared cache file is selected
     * before this activity's own cache file is merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio594650_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Sets the local current index, then takes the item from the adapter, which shows the same
     * playlist; a null adapter, item or service does nothing more. Otherwise the playlist goes to
     * the service, PLAY is sent with the index, and the method either binds with the same intent
     * or refreshes the controls at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem toPlay = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (toPlay != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Pass in the track index so the service can get the actual track.
                intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing the cached title view makes updateControls write the service's
                // now-playing text.
                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist, so playback started
     * from another screen does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.STATE");
                intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is not a PlaybackState name.
                final AudioService.PlaybackState pState =
                        AudioService.PlaybackState.valueOf(state);
                switch (pState) {
                    // Preparing already shows the pause button and a zeroed position, before
                    // playback actually starts.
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

                    // Stopped resets progress and clears the title to an empty string, unless the
                    // title is the no_track placeholder.
                    case Stopped:
                        // Set the buttons to Play mode and reset the progress bar.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing goes through updateControls, which restarts the one-second progress
                    // loop.
                    case Playing:
                        updateControls();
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
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED".equals(action)) {
                // Skipped while the seek bar is not cached, for example between onStop and the
                // next updateControls.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder; while the service is stopped, non-empty text
                // is replaced by an empty string unless the current title is the placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev897117.app1034306.broadcast.ERROR".equals(action)) {
                // A non-null error message is shown in the title view.
                String msg = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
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
            if ("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the PlaylistManager results to this activity: loaded, not loaded, expanded, saved
     * and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev897117.app1034306.Audio594650.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playSame is computed before the playlist is replaced, since it compares the
                // service's list with the old one.
                boolean playSame = true;
                // && binds tighter than ||, so playSame is false when there is no service, or when
                // its list exists and differs; a service with no list keeps it true.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    playSame = false;
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio594650_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Apply the UI settings to the playlist.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (playSame) {
                        // Safe to dereference here, because playSame can stay true only when
                        // audioService is non-null.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev897117.app1034306.Audio594650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // LOAD failed, so expand the default.
                expandPlaylist();
            } else if ("com.mivorio.dev897117.app1034306.Audio594650.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as LOADED but without saving again, since expandPlaylist asked the
                // manager to save after expanding; the spinner stops even when no playlist came
                // back.
                boolean playSame = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    playSame = false;
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio594650_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (playSame) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopProgress();
            }
            else if ("com.mivorio.dev897117.app1034306.Audio594650.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev897117.app1034306.Audio594650.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws if STATUS is not a PlaylistStatus name; only ERROR_EXPANDING
                // acts, by stopping the spinner.
                final String status = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus pls = PlaylistStatus.valueOf(status);
                    switch (pls) {
                        case ERROR_EXPANDING:
                            // Stop showing the refresh progress.
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The playlist is published through the static setter before SAVE is sent, because the manager
     * handles the intent asynchronously and expects to find it then.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594650.PlaylistManager.action.SAVE", null, this, Audio594650_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME",
                "Audio594650_playlist.json");
        Audio594650_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Updates the bar and the time each second and posts itself again only while the service is
     * playing. The loop ends once playback stops, the service is gone or onStop clears seekBar; a
     * -1 position passed to setProgress is clamped to the bar's minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    // Continue updating the progress bar at one second intervals.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * True for a non-null value that differs from lastErrorHtml; a null value is never counted as
     * different.
     */
    private boolean isDifferentHtml(String html) {
        return html != null && !html.equals(lastErrorHtml);
    }

    /**
     * Exactly one of play and pause is visible, and pause shows only when the caller says playing
     * and the service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = false;
        if (isPlaying && isPlayingThisPlaylist())
            playing = true;
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Called from the fetch tasks' callbacks. The task fields are cleared at once, then the
     * progress dialog is swapped for the filled info dialog on the UI thread, with the scroll
     * position reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info, final TrackInfo tags) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DID_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info, tags);
                    Audio594650.this.trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons, so callers switch on which; dismissing the dialog with
     * back calls cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The fields shown by the track-info dialog; onSaveInstanceState writes them and onCreate
     * reads them back.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    volatile String lastErrorHtml;
    /**
     * Dialog id 2 is the info dialog and 3 is its progress dialog; onCreateDialog and
     * onPrepareDialog tell them apart by these numbers.
     */
    private static final int DID_GETTING_TRACK_INFO = 3;
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * Kept apart from permission request codes 1 to 3, so onActivityResult recognises the settings
     * screen.
     */
    private static final int RC_SETTINGS_READY = 50;
    /**
     * Set when bindService is called, and cleared with serviceBound in onStop.
     */
    private boolean bindRequested = false;
    /**
     * The item whose info is loading; it is saved as "GettingTrackInfo" so a fetch can restart
     * after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private LocalBroadcastManager broadcastManager;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareActionEnabled = true;
}
