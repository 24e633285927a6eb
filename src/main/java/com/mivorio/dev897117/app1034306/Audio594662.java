/*
 * Shows a list of audio tracks and controls playback of that list through a bound AudioService
 * that other screens also use. onCreate either builds the list at once from four resource arrays,
 * or asks Audio594662_PlaylistManager to load or expand it, passing lists through the manager's
 * static field. PlaylistManagerReceiver installs the result, and syncServicePlaylist and
 * onServiceConnected keep this screen's list and the service's list in step. onStart binds the
 * service and registers three local receivers, and onStop undoes both; AudioServiceReceiver keeps
 * the seek bar, times, buttons and title current. Context-menu actions set a track as a system
 * sound through a chain of permission steps, share, download, or fetch track info into managed
 * dialogs.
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

import java.io.IOException;

/**
 * List of audio items that play sounds
 */
public class Audio594662 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    private static boolean sFirstRun = true;
    /**
     * Shared by every instance; shouldShowAds asks it whether ads may show, passing this activity
     * and the key "none".
     */
    private static AdPolicy sGate = new AdPolicy();

    /**
     * Volatile, so a value written on another thread is seen here. It is compared by hasNewHtml
     * and kept across restarts.
     */
    volatile String errorMessage;

    // appearance
    private int accentColor = -536870913;
    /**
     * Tints the shuffle and repeat icons in their off state. applyThemeColors resets it on every
     * call to accentColor, or to a secondary color derived from the toolbar theme when one is set.
     */
    private int tintColor = -536870913;

    /**
     * Last background passed to applyColors other than -1, applied to the controls bar found by
     * the music_controls id.
     */
    private int controlsBackground;
    /**
     * Looked up in onCreate and then used without null checks by most methods. Its adapter is a
     * PlaylistAdapter that refreshList creates on first use and afterwards only repoints at a new
     * playlist.
     */
    protected RecyclerView recyclerView;
    /**
     * Vertical manager created in onCreate; saveScroll stores its first fully visible row and
     * restoreScroll scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Cached lazily by setCurrentTime. It is also the view the blinker flashes and showTitle makes
     * visible again, so neither has any effect until setCurrentTime has run once.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * playButton and pauseButton are wired to onClick in onCreate and looked up again by
     * updatePlayButtons if null; exactly one of the two is visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Local broadcast manager set first in onCreate; the three receivers are registered and
     * unregistered through it, so only broadcasts sent inside this app's process reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Looked up again by updateControls and set to null by onStop. progressUpdater and the
     * POSITION_CHANGED branch do nothing while it is null.
     */
    private SeekBar seekBar;
    /**
     * Cached lazily by setTitleText and reset to null in playTrack and onStop, so the next
     * setTitleText finds the view again.
     */
    private TextView titleView;
    /**
     * Menu item whose action view serves as the refresh spinner; null until onCreateOptionsMenu
     * runs, and kept null when the list has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Mirror of the last title text, saved and restored across restarts. Several methods compare
     * it with the no_track string to decide whether the service's own title may replace it.
     */
    private String statusText;
    /**
     * Records a spinner request made before the menu existed; saved in instance state so the
     * spinner still starts after a rotation.
     */
    private boolean progressWhenReady;
    /**
     * True only for expandable lists; onCreateOptionsMenu keeps the refresh item when it is set
     * and removes it otherwise.
     */
    private boolean needRefreshAction;
    /**
     * Flipped on every blinker tick; a tick shows the time view when it is true and hides it when
     * false, so successive ticks alternate.
     */
    private boolean titleVisible = false;
    /**
     * Created on the first showToast call and reused by every later one.
     */
    private Toast toast = null;
    /**
     * Default display rotation read in onCreate; stays -1 if there is no display.
     */
    private int displayRotation = -1;

    // play state
    private boolean playlistExpandable;
    /**
     * refreshList and onServiceConnected play track 0 when this is true and then clear it;
     * onCreate starts it at false.
     */
    private boolean expandPending;
    /**
     * The list drawn on screen. Manager broadcasts replace it, and onServiceConnected may swap it
     * for the very object the service holds, so both then share one list.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences on each onStart; the intents built in this class still pass
     * player type 0.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Index handed to TrackNames.getName when share text cannot be built from the playlist or
     * service; starts at -1.
     */
    int lastIndex = -1;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it may still
     * refer to the service after onStop; most uses check it for null first.
     */
    private AudioService audioService;
    /**
     * Used by the download, cancel, progress and delete context actions when non-null; without it
     * those requests go to AudioCacheService as explicit intents.
     */
    private AudioCacheService cacheService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop unbinds.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is started and reset in onStop, so onStart and playTrack never issue a
     * second bind while one is outstanding.
     */
    private boolean bindRequested = false;
    /**
     * Each receiver field is non-null only while that receiver is registered, between onStart and
     * onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Context menu settings
    private boolean ringtoneEnabled = true;
    /**
     * These flags control both the entries added in onCreateItemContextMenu and the handling in
     * onContextItemSelected; all start true.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean contextShareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action, shown always in the bar, or
     * removes it.
     */
    private boolean shareMenuEnabled = true;

    // Track info dialog
    int trackInfoScrollY;
    /**
     * The track-info fields below are filled by onStreamInfoLoaded or the lookup callbacks, drawn
     * by onPrepareDialog, and written by onSaveInstanceState under the keys onCreate reads back.
     */
    String itemDescription;
    /**
     * Item whose info is being fetched; set by the track-info context action, cleared when the
     * lookup ends or is cancelled, and saved so a restart knows a lookup was running.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * True while the info dialog has content; onPrepareDialog fills the views only then, and both
     * ways of closing the dialog reset it.
     */
    boolean trackInfoLoaded;
    /**
     * Root view of the info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    String itemName;
    String trackAlbum;
    String trackArtist;
    /**
     * Saved under the key TrackInfoYear; when non-empty it is preferred over itemName as the
     * dialog's title line.
     */
    String trackTitle;
    /**
     * Multi-line stream status text built in onStreamInfoLoaded; the dialog's stream section
     * appears only when it is non-empty.
     */
    String trackInfoExtra;

    /**
     * The seek bar is looked up on every call because onStop clears it.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or a service playing another list, the controls are reset to an
            // idle "no track" state.
            if (audioService == null || !isPlayingThisList()) {
                // Disabled so the user cannot drag the bar while nothing from this list is
                // playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitleText(getString(R.string.no_track));
                showTitle();
                // Rows are redrawn so none of them keeps showing a playing or paused state for
                // this list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The bar's maximum is the service's duration, so progress values from getPosition
                // and from seek broadcasts use the same scale.
                seekBar.setMax(audioService.getDuration());
                // The service title is shown only when no other status text is set or the status
                // is the "no track" placeholder. That way error and now-playing text from
                // broadcasts is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position or duration of -1 means the service has none, and 0:00 is shown.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                // Starts the one-second refresh loop. progressUpdater reschedules itself while
                // playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A fresh listener is set on every call and replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // no-op
                }

                // Only drags by the user are acted on. The service seeks only while it plays this
                // list, but the time label follows the thumb either way.
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisList()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    // no-op
                }
            });
            // The buttons are set last from the service's state; updatePlayButtons still shows
            // play if the service has moved to another list.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    @Override
    protected final boolean shouldShowAds() {
        // The decision is delegated to the shared sGate policy for this activity.
        return sGate.isAllowed(this, "none");
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio594662_activity_title);
    }

    /**
     * Only the MEDIA_MOUNTED state counts; storage mounted read-only reports a different state and
     * fails this check.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Below API 23, WRITE_SETTINGS is granted at install. From 23 on it depends on
        // Settings.System.canWrite.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, plus the path for
     * stream URLs. For example, title "Song", no album, artist "Band", year "1999" gives "Song
     * (Band, 1999)".
     */
    private String describeItem(AudioItem item) {
        String album = "";
        String artist = "";
        String title = "";
        String location = "";
        if (item != null) {
            // Items with a title get the metadata form; items without a title fall back to their
            // uri alone, or to an empty text if the uri is empty too.
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                title = itemTitle;
                album = item.album;
                artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their uri appended after a space; for example title "Song" with
                // no metadata and a stream uri u gives "Song u".
                boolean streamUrl = item.isRemote();
                if (streamUrl) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    location = item.uri;
                    title += location;
                }
            } else {
                String testPath = item.uri;
                if (testPath != null && testPath.length() > 0) {
                    location = item.uri;
                    title = location;
                }
            }

        }
        return getString(R.string.listening_to, title);
    }

    @Override
    public final String[] getActivityClasses() {
        // The class names come from the activity_000_classes string-array resource and are read on
        // every call.
        String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    /**
     * Before the options menu exists, the request is kept in progressWhenReady and
     * onCreateOptionsMenu starts it.
     */
    private void startProgress() {
        // Expanding the action view shows the spinner; the pending flag is cleared because the
        // request is now served.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * The pending request is dropped even when there is no menu item, so a later
     * onCreateOptionsMenu does not start a spinner that is no longer wanted.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Checks are made in this order, each with its own toast: storage mounted, playlist present,
     * valid track, not a live stream, and for ringtones a phone radio. type must be a
     * RingtoneManager type, since soundTypeName throws for others.
     */
    private void setAsSound(int track, int type) {
        if (!isStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
            Toast.makeText(Audio594662.this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(Audio594662.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        // An out-of-range index leaves item null and ends in the same could-not-get-item toast as
        // a missing item.
        if (playlist.isValidIndex(track)) {
            item = playlist.getItem(track);
        }
        if (item == null) {
            Toast.makeText(Audio594662.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
            Toast.makeText(Audio594662.this, message, Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds skip this check and can be set on devices without a phone
        // radio.
        if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Audio594662.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // All checks passed, so the work goes to SetRingtoneService as an explicit intent;
        // SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR actions.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_ITEM", item);
        // The folder is sent along with the item for the service to use with the item's path.
        intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * The view is looked up once and cached; if the layout has no time_current view the call does
     * nothing.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * The playlist goes to the manager through a static field, not the intent. It must be set
     * before startService.
     */
    private void savePlaylist() {
        // Explicit intent to Audio594662_PlaylistManager; the file name must match the one
        // loadPlaylist, expandPlaylist and broadcastIntent use, or a later load reads another
        // file.
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594662.PlaylistManager.action.SAVE", null,
                Audio594662.this, Audio594662_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594662_playlist.json");
        Audio594662_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAgeMillis is passed to the manager with the file name. This class uses 86400000 ms (24 h)
     * normally and 0 when restoring track-info state.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // PlaylistManagerReceiver installs the list on PLAYLIST_LOADED and falls back to
        // expandPlaylist on PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594662.PlaylistManager.action.LOAD", null,
                Audio594662.this, Audio594662_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594662_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop.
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

    // hands the freshly loaded playlist to the service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newList) {
        // Without a service or a new list nothing changes; without a service list only setPlaylist
        // and the resume reset run.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Expansion flags are reset before any comparison, so matches and isSamePlaylist see
                // both lists in the same state.
                Playlist.reset();
                // When the service list already matches this screen's playlist, the index
                // carry-over is skipped and only the playback state is copied.
                if (!serviceList.matches(playlist)) {
                    // A service playing some unrelated list is left untouched: the method returns
                    // before setPlaylist, so that playback goes on.
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    // maintain current index in new list
                    int index = serviceList.getCurrentIndex();
                    // The service's index is trusted only while it still points at the item being
                    // played; otherwise the item is searched in the new list, first by equality
                    // and then by uri. For example, the service at index 3 playing item X, with X
                    // now at position 5, gives newList a current index of 5.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // With no current item, index becomes -1. isValidIndex then fails and
                            // newList keeps its own current index.
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's playback state, so rows show playing or
                // paused correctly after a reload.
                newList.playbackState = audioService.getState();
            }
            // resumePosition is reset to 0 after every setPlaylist call in this class. Keep the
            // two together.
            audioService.setPlaylist(newList);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both install the manager's static list
     * with the user's modes, sync it to the service and redraw; NOT_LOADED falls back to
     * expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev897117.app1034306.Audio594662.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying must be computed before playlist is replaced, because it compares the
                // service list with the old playlist. It is also true when the service has no list
                // yet.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat and shuffle are read before the swap, so the loaded list takes the user's
                // current modes rather than the ones stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is taken from the manager's static field, not from the broadcast
                // intent.
                Playlist newList = Audio594662_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service sync runs before refreshList, so the adapter draws rows with the
                    // playback state just copied from the service.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the LOADED branch saves here. The expand request already asks the
                    // manager to save after expanding.
                    savePlaylist();
                    // If the service had no list or was on the old one, it is pointed at the new
                    // object so both share one list.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // Controls are redrawn after the swap, since isPlayingThisList now compares
                    // the service list with the new object.
                    updateControls();
                    if (audioService != null && isPlayingThisList()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            // restart the blinker
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }

                }
            } else if ("com.mivorio.dev897117.app1034306.Audio594662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the list is rebuilt from the resource
                // arrays. That ends in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev897117.app1034306.Audio594662.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as LOADED, without the save, the controls update and the
                // blinker restart.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio594662_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The refresh spinner is stopped even when the manager handed back no playlist.
                stopProgress();
            } else if ("com.mivorio.dev897117.app1034306.Audio594662.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("com.mivorio.dev897117.app1034306.Audio594662.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, ending the spinner that expandPlaylist
                // started; other statuses and a missing STATUS extra are ignored.
                String name = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS");
                if (name != null) {
                    // valueOf throws IllegalArgumentException if the manager sends a status name
                    // this enum does not have.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_EXPANDING:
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
     * Built during activity construction on the main thread, so runnables posted from lookup
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Runs every 1000 ms while the service is playing. It stops once playback stops or after
     * onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    // position is -1 in this branch; ProgressBar clamps progress to its range, so
                    // the bar shows its start.
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Rescheduling only while playing is what ends the loop when playback pauses or
                // stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Exactly one of play and pause is visible. The buttons show "not playing" whenever the
     * service is on another list.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean buttonsPlaying = isPlaying;
        if (!isPlayingThisList()) {
            buttonsPlaying = false;
        }
        // Looked up again if null, like the other cached views.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (buttonsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (buttonsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // stops the blinking and leaves the current time visible
    private void showTitle() {
        // Without a blinker or a cached time view nothing changes, so the time view may stay
        // hidden until setCurrentTime has cached it.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps the service's local broadcasts, received between onStart and onStop, to seek bar, time,
     * button and title updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service is shared between screens. Its broadcasts are ignored unless it is
            // playing this screen's list.
            if (!isPlayingThisList()) {
                return;
            }
            if ("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.STATE");
                intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names an unknown state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
                switch (state) {
                    // Preparing shows the pause button before sound starts and resets the time
                    // while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        showTitle();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing runs updateControls, which also sets the bar's range and restarts
                    // the one-second progress loop.
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        showTitle();
                        break;
                    case Stopped:
                        // seekBar may have been cleared by onStop, so it is looked up again before
                        // it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        showTitle();
                        // On stop, the title is blanked unless it already shows the "no track"
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // While paused, the blinker flashes the current time.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the playing indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null; a broadcast without the
                // extra moves the bar to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. While stopped with a real status
                // showing, the title is blanked instead, matching the Stopped case.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTitleText(text);
            } else if ("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED".equals(action)) {
                // no-op
            } else if ("com.mivorio.dev897117.app1034306.broadcast.ERROR".equals(action)) {
                // A broadcast without a message leaves the title as it is.
                String error = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    /**
     * Gives "audio_event" by lower-casing the activity type and adding a suffix.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * An empty expander with the same id and ownerClassName as in onCreate is handed to the manager
     * through a static field before the service starts. The manager fills it from the four
     * resource arrays and saves the result.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594662.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio594662_PlaylistManager.class);
        // The expander gets no tracks here, unlike the non-expandable branch in onCreate; the
        // track arrays travel as resource ids in the intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio594662/playlist_50";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio594662_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594662_track_files);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594662_track_titles);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594662_track_descriptions);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594662_track_types);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594662_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED, or an ERROR status of ERROR_EXPANDING, reaches
        // PlaylistManagerReceiver.
        startProgress();
    }

    /**
     * Creates the adapter once, then only swaps its playlist. The saved scroll position is applied
     * on every call.
     */
    private void refreshList() {
        // Guards calls made while there is no list view.
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            // The adapter gets this activity as context, context-menu listener and item-click
            // listener, together with the current playlist and the row layout.
            adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio594662);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        // The scroll is restored even when there is no playlist or service yet.
        restoreScroll();
        if (playlist == null || audioService == null) {
            return;
        }

        // autoPlayTrack comes from the launching intent and is used once. The track starts only if
        // the service is active, or paused on a different list.
        if (autoPlayTrack >= 0) {
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            // A paused service on this same list is left alone so its place is kept. For example,
            // a service paused on another list and autoPlayTrack 2 start track 2 of this list.
            if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (expandPending) {
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                playTrack(0);
            }
        } else {
            return;
        }
        // expandPending is cleared only when one of the two branches above ran.
        expandPending = false;
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holding the repeat and shuffle modes; saveScroll and
        // restoreScroll use the activity's own preferences instead.
        return getSharedPreferences("com.mivorio.dev897117.app1034306.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * readRepeatMode returns null only without a preferences object. Otherwise it gives the stored
     * mode or OFF, so the fallbacks rarely apply.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatMode();
        if (mode == null) {
            // Fallback order: this playlist's mode, then the service's, then OFF.
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readShuffleMode();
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

    private Playlist.RepeatMode readRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The default makes a missing key read as OFF rather than null.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode readShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The default makes a missing key read as SEQUENTIAL rather than null.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Row index written by saveScroll, or 0 when none has been saved yet.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * NO_POSITION (-1) means no row is fully visible, so 0 is stored. commit writes synchronously.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == RecyclerView.NO_POSITION) {
                currentPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
                    if (playlist != null) {
                        // The playlist's playback state name and current index are stored next to
                        // the scroll row.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sameness is decided by isSamePlaylist rather than object identity; false without a service
     * or a playlist.
     */
    private boolean isPlayingThisList() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Assumes a phone radio when there is no TelephonyManager. PHONE_TYPE_NONE means no voice
     * radio.
     */
    private boolean hasCellular() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before any receiver can be registered, since onStart uses it unchecked.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio594662_activity_title);

        // The controls stub is inflated once; if inflation gives no view the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own root id, so
            // findViewById(R.id.music_controls) finds it in applyColors.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is wired to onClick only if the layout contains it.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);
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
        // recyclerView is used unchecked from here on, so the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Decides below how old a saved playlist may be when it is loaded.
        boolean hasTrackInfo = false;
        // A saved pendingItem means a track-info lookup was running. It counts as track info for
        // the load age below.
        if (savedInstanceState != null) {
            hasTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoLoaded = hasTrackInfo;
            errorMessage = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasTrackInfo = true;
            }
            itemName = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            // Read from the TrackInfoYear key, the key onSaveInstanceState writes trackTitle to.
            trackTitle = savedInstanceState.getString("TrackInfoYear");
            trackInfoExtra = savedInstanceState.getString("TrackInfoShoutcast");
            itemDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status is shown at once so the title survives a rotation.
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not play the requested
        // track again.
        if (intent != null && savedInstanceState == null) {
            // -1 means the launching intent requested no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        expandPending = false;
        // if somebody else isn't already dealing with the playlist, make sure we know whether the list is expandable or not.
        if (!Audio594662_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio594662_track_types, R.array.Audio594662_track_files);
            // Lists with expandable resource tracks come from the saved JSON file. Others are
            // built at once from the resource arrays.
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. A pending or showing track-info dialog passes 0
                // instead.
                long maxAge = hasTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable lists are built synchronously here and shown at once; no manager
                // broadcast is involved.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio594662/playlist_50";
                builder = builder.addTracks(this, R.array.Audio594662_track_files, R.array.Audio594662_track_titles, R.array.Audio594662_track_descriptions, R.array.Audio594662_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is worked out again. On a restore the saved
            // flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio594662_track_types, R.array.Audio594662_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Another request is already running; if it is an expansion, the spinner starts now or
            // as soon as the menu exists.
            if (Audio594662_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // The volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load ad
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout; loadBanner receives whatever findViewById
        // returned, which is null if the layout lacks that view.
        AdManager.loadBanner(Audio594662.this, layout);

        // The rotation is read once here and not updated later in this class.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    // theme colors and background
    @Override
    protected final void applyColors(int background, int accent) {
        // A background of -1 leaves the controls background unchanged. The accent is always passed
        // on.
        if (background != -1) {
            // Kept so the value remains known after this call.
            controlsBackground = background;
            LinearLayout mainView = (LinearLayout) findViewById(R.id.music_controls);
            if (mainView != null) {
                mainView.setBackgroundColor(controlsBackground);
            }
        }
        applyThemeColors(accent);
    }

    /**
     * If accent is -1 and the toolbar theme attribute is not set, accentColor keeps its previous
     * value.
     */
    private void applyThemeColors(int accent) {
        if (accent == -1) {
            // With no accent given, the toolbar theme's primary text color becomes the accent, so
            // controls use the toolbar's text color.
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accent = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = accent;
            }
        } else {
            accentColor = accent;
        }
        // tintColor falls back to the accent. With a toolbar theme it is derived from theme and
        // accent, and used for the shuffle and repeat icons when those modes are off.
        tintColor = accentColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        // Play, pause, prev, next, the title and both time labels take the accent; shuffle and
        // repeat take tintColor.
        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView simpleView = (TextView) findViewById(R.id.track_title);
        if (simpleView != null) {
            simpleView.setTextColor(accentColor);
        }

        simpleView = (TextView) findViewById(R.id.time_current);
        if (simpleView != null) {
            simpleView.setTextColor(accentColor);
        }

        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode icons start in tintColor; updateShuffleIcon and updateRepeatIcon switch them to
        // the accent when their mode is on.
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        simpleView = (TextView) findViewById(R.id.time_total);
        if (simpleView != null) {
            simpleView.setTextColor(accentColor);
        }
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }


    /**
     * The mode is applied to the service, the playlist, the icon and the preferences. A null or
     * empty text gives no toast, as used by the options menu.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String modeChangedText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // The mode is stored by name so readRepeatMode can restore it with valueOf.
                prefsEditor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously on the calling thread.
                prefsEditor.commit();
            }
        }
        if (modeChangedText != null && modeChangedText.length() > 0) {
            showToast(modeChangedText);
        }
    }

    /**
     * OFF uses the tint color, while ONE_TRACK and ALL_TRACKS use the accent.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // ONE_TRACK swaps in the repeat-one drawable; all other modes use the plain
                    // repeat drawable.
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setTotalTime(String timeText) {
        // Looked up once and cached, as in setCurrentTime.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * The local list is shuffled. The service list is shuffled only when it does not contain this
     * list, or when this screen has none.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String modeChangedText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The list is shuffled on every switch to SHUFFLE, even when already in that mode.
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // hasSameOrder keeps the service list from being shuffled again when it
                    // already follows this list's new order, which holds when both fields refer to
                    // one object.
                    if (!serviceList.hasSameOrder(playlist)) {
                        serviceList.shuffle();
                    }
                } else {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Stored by name so readShuffleMode can restore it with valueOf.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (modeChangedText != null && modeChangedText.length() > 0) {
            showToast(modeChangedText);
        }
    }

    /**
     * statusText mirrors the title and is saved in the instance state.
     */
    private void setTitleText(String title) {
        // The text is stored even when no title view exists, so it can still be saved and
        // compared.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * SHUFFLE uses the accent; SEQUENTIAL and any other mode reset the shuffle drawable and use
     * tintColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Shuffle on keeps the current drawable and changes only its color.
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Only the three RingtoneManager types are accepted. Any other type throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        int nameId;
        // Maps the RingtoneManager type to the user-facing name used inside error toasts.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * The index is set before the adapter is read, and nothing is sent if the adapter has no item
     * at position.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The current index moves even if no item is found or no service is bound, so the list
            // still highlights the choice.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter's item at this position is checked, not the playlist's; without an adapter
        // nothing is sent.
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (selectedItem != null && audioService != null) {
            // The service takes this list before the play intent, so TRACK_INDEX refers to this
            // list's order.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            // Playback for a tapped track starts from the beginning instead of resuming a saved
            // position.
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio594662.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", position);
            startService(intent);
            // titleView is cleared so the next setTitleText looks up the title view again.
            titleView = null;
            // When not yet bound, the play intent is also used to bind. bindRequested keeps
            // onStart from binding a second time, and onServiceConnected updates the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * audioService may be null if serviceRef no longer holds the service. Each later step checks
     * for that.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through serviceRef; the cast expects a ServiceBinder
            // from AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Controls update at once so the seek bar and buttons reflect what the service is
            // already doing.
            updateControls();
            if (audioService != null && isPlayingThisList()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    // start the blinker
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // An empty service takes this list without starting playback. A matching service list
            // becomes this screen's list, so both share one object.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service list counts the same as none.
                if (serviceList == null || serviceList.size() == 0) {
                    // no current playlist, set it to ours so that we can play from here
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // Adopting the service's object means later changes to the list, such as index
                    // moves, are seen by both.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // A track asked for before the bind finished is played now. Both pending flags are
                // cleared so refreshList does not start it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    expandPending = false;
                } else if (expandPending) {
                    playTrack(0);
                    expandPending = false;
                }
            }
            // Icons are refreshed last, once getShuffleMode and getRepeatMode can fall back to the
            // service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible. showTitle stops it and
     * leaves the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                // The visibility set is the state from before the flip, so ticks alternate between
                // shown and hidden.
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    // context menu
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // An invalid index gives a menu with no entries.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The group id names the action and the item id carries the row index;
                // onContextItemSelected reads both.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                // When the slot has no item, a generic header is used and the track-info entry is
                // left out.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone option appears only on devices with a phone radio, the same check
            // setAsSound applies.
            if (ringtoneEnabled && hasCellular()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called from lookup callbacks, so the dialog work is posted to the main thread. Clearing
     * infoTask and pendingItem first marks the lookup as done.
     */
    void onStreamInfoLoaded(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds it afresh next time.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcasterInfo = "";
                    // Without loaded info only the item title is shown. Otherwise the description
                    // and the listener and bitrate lines are added.
                    if (info == null || info == TrackInfo2.empty()) {
                        itemName = item.title;
                    } else {
                        String eol = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // For example, title "Radio" and song "Tune" give "Radio", a blank
                            // line, then "Tune".
                            itemName = item.title + eol + eol + info.getSongTitle();
                        } else {
                            itemName = item.title;
                        }
                        // Any non-zero online value counts as online.
                        int statusId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        // Five lines follow: status, current and unique listeners, peak, max, and
                        // bitrate, each from its own format string.
                        shoutcasterInfo = getString(statusId) + eol +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoExtra = shoutcasterInfo;
                    // Artist, album and title are blanked so values from an earlier track cannot
                    // show in this dialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackTitle = "";
                    itemDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoLoaded = true;
                    // showDialog leads to onPrepareDialog, which fills the views from the fields
                    // just set.
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * For the tag callback and the fallback runnable: ends the lookup as onStreamInfoLoaded does, so
     * the item is not saved as still being fetched.
     */
    void clearTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * For the tag callback and the fallback runnable: new info starts at the top, as in
     * onStreamInfoLoaded. onPrepareDialog fills the views.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * For the tag callback and the fallback runnable: nothing is left to do before dialog 2 is
     * shown. onPrepareDialog fills the views.
     */
    void prepareTrackInfoDialog() {
    }

    /**
     * True for any non-null path that differs from errorMessage; a null path never counts.
     */
    private boolean hasNewHtml(String path) {
        return path != null && !path.equals(errorMessage);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        // A tap goes through the same path as the play context actions.
        playTrack(index);
        eventName();
        getString(R.string.Audio594662_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio594662");
    }

    /**
     * Ids for the managed dialogs; onCreateDialog passes any other id to the superclass.
     */
    public static final int DIALOG_TRACK_INFO = 2;
    public static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Managed dialogs. Both closing paths clear trackInfoLoaded so the dialog is not shown again
     * after a restore.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The info view is inflated each time the dialog is created and kept for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                trackInfoLoaded = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                trackInfoLoaded = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress dialog shown while a lookup runs; onPrepareDialog starts
                // the lookup.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and drops the pending
                // item.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling only closes the dialog and pendingItem
                        // stays as it was.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Each time the progress dialog is prepared, the lookup for pendingItem starts. A null
     * pendingItem posts the error runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default:
                break;
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null) {
                    final AudioItem audioItem = pendingItem;
                    // For live streams the path is fetched, unless it equals errorMessage. In that
                    // case the dialog opens without stream info.
                    if (audioItem.type.isLiveStream()) {
                        boolean hasNewHtml = hasNewHtml(audioItem.uri);
                        if (hasNewHtml) {
                            pendingItem = audioItem;
                            AudioItemLoadListener listener = new AudioItemLoadListener(this, audioItem);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            // The task is stored before execute so a cancel during the lookup can
                            // reach it.
                            infoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            onStreamInfoLoaded(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        Audio594662AudioItemTrackInfoListener callback = new Audio594662AudioItemTrackInfoListener(this, audioItem);
                        // Assets are read through a file descriptor; other non-stream items go to
                        // MetadataLoader with their uri.
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;

                            try {
                                String assetPath = audioItem.uri;
                                // Without a playlist the folder defaults to Audio594662.
                                String folder = playlist != null ? playlist.folder : "Audio594662";
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "sounds" and path "a.mp3" open "sounds/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                // openFd throws an IOException when the asset is missing or stored
                                // compressed in the package.
                                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // On failure the lookup state is cleared and
                                // AudioItemUpdateRunnable is posted instead of running a task.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new AudioItemUpdateRunnable(this, audioItem));
                                }
                            }

                        } else {
                            MetadataLoader task = new MetadataLoader(callback);
                            infoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new AudioItemErrorRunnable(this));
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, stream info, description) shows its heading, line
                // and text only when its value is non-empty. The year section stays hidden.
                if (trackInfoLoaded) {
                    if (trackInfoView != null) {
                        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (title != null) {
                            // Title preference: trackTitle, then itemName, then the
                            // track_has_no_title string.
                            title.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : itemName != null && itemName.length() > 0 ? itemName : getString(R.string.track_has_no_title));
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each section's heading, line and text are shown or hidden together, so
                        // no empty heading appears.
                        if (trackArtist != null && trackArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artist != null) {
                                artist.setText(trackArtist);
                                artist.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artist != null) {
                                artist.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackAlbum != null && trackAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (album != null) {
                                album.setText(trackAlbum);
                                album.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (album != null) {
                                album.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoExtra != null && trackInfoExtra.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcast != null) {
                                shoutcast.setText(trackInfoExtra);
                                shoutcast.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcast != null) {
                                shoutcast.setVisibility(View.GONE);
                            }
                        }

                        View descHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descLine = trackInfoView.findViewById(R.id.description_line);
                        TextView desc = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (itemDescription != null && itemDescription.length() > 0) {
                            if (descHeading != null) {
                                descHeading.setVisibility(View.VISIBLE);
                            }
                            if (descLine != null) {
                                descLine.setVisibility(View.VISIBLE);
                            }
                            if (desc != null) {
                                desc.setText(itemDescription);
                                desc.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after layout, when the saved
                                    // offset can be reached.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descHeading != null) {
                                descHeading.setVisibility(View.GONE);
                            }
                            if (descLine != null) {
                                descLine.setVisibility(View.GONE);
                            }
                            if (desc != null) {
                                desc.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // The banner is reloaded into the same container onCreate used.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request codes 1 to 3 are the sound types set in requestWriteSettings. The pending track is
     * used only if the first result is a grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The track comes from pendingTrack, stored by requestWriteSettings before the
                // permission request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, granted or not, including codes
        // passed to the superclass.
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * -1 in either field means no set-as-sound request is waiting. Both are kept across the
     * settings screen and the permission round trip.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by its which argument; back or
        // an outside tap goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * From API 23 on, writing system sound settings needs the user to grant WRITE_SETTINGS on the
     * system screen for this package. Request code 50 brings the flow back to onActivityResult.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        // Stored before the dialog so onActivityResult can resume after the settings screen
        // closes.
        pendingType = type;
        pendingTrack = track;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // default falls into the negative case, so any button other than OK
                            // drops the request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package data uri makes the settings screen open on this
                                // app's entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev897117.app1034306"));
                                startActivityForResult(intent, 50);
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code does not report the grant, so canWriteSettings is
        // checked again. A denial clears the pending request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Permission is now present, so the flow goes on to the storage step with the same
                // type and track.
                if (pendingType != -1 && pendingTrack != -1) {
                    requestWriteSettings(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        // Every request code, 50 included, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound: get storage permission, then call setAsSound. pendingType
     * and pendingTrack are stored first so the permission callback knows what to finish.
     */
    private void requestWriteSettings(int type, int track) {
        pendingType = type;
        pendingTrack = track;
        // Checks the storage permission by name before writing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // The request code passed to requestPermissions is the sound type (1, 2 or 3).
            // onRequestPermissionsResult maps it back to the RingtoneManager type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // When a rationale is due, the user confirms first; OK then sends the same request
                // with pendingType as its code.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio594662.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingType);
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                // Example: a notification sound (type 2) without permission requests with code 2,
                // and onRequestPermissionsResult case 2 calls setAsSound with TYPE_NOTIFICATION.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        } else {
            // Types 1, 2 and 3 match the context-menu groups for ringtone, notification and alarm.
            // Any other value does nothing.
            switch (type) {
                case 1:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared right after the direct call, because no callback will follow.
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * The menu item id carries the track index and the group id carries the action. An id of -1 is
     * passed on to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set when the menu was built; -1 marks items that are not
        // from this menu.
        int position = item.getItemId();
        // See if this is our context menu
        if (position != -1) {
            boolean handled = false;
            // Groups 1 to 4 and 6 are those added in onCreateItemContextMenu. The others are also
            // handled here when present.
            int group = item.getGroupId();
            switch (group) {
                case 1:
                    // A disabled option is consumed without any action.
                    if (!ringtoneEnabled) {
                        handled = true;
                        break;
                    }
                    // For example, on API 23 or later without WRITE_SETTINGS, group 1 on row 4
                    // opens the settings prompt with type 1 and track 4; otherwise it goes
                    // straight to the storage step.
                    if (canWriteSettings()) {
                        requestWriteSettings(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    handled = true;
                    break;
                case 2:
                    if (!notificationEnabled) {
                        handled = true;
                        break;
                    }
                    if (canWriteSettings()) {
                        requestWriteSettings(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    handled = true;
                    break;
                case 3:
                    if (!alarmEnabled) {
                        handled = true;
                        break;
                    }
                    if (canWriteSettings()) {
                        requestWriteSettings(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    handled = true;
                    break;
                case 4:
                    if (!contextShareEnabled) {
                        handled = true;
                        break;
                    }
                    Intent shareIntent = null;
                    String text;
                    if (playlist != null) {
                        // A missing item shows the could-not-get-item toast and no share intent is
                        // built.
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            text = describeItem(selectedItem);
                            // An empty description falls back to the TrackNames name for
                            // lastIndex.
                            if (text.length() == 0) {
                                String name = TrackNames.getName(Audio594662.this, lastIndex);
                                text = getString(R.string.listening_to, name);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(Audio594662.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio594662.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    handled = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // pendingItem is set before showDialog because onPrepareDialog starts
                            // the lookup from it.
                            pendingItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        // Only downloadable items that are not live streams are fetched.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code, so one download's play
                            // intent does not replace another's.
                            int code = IdGenerator.next();
                            PendingIntent intent = broadcastIntent(playlist, position, selectedItem.title, code);
                            if (intent != null) {
                                // With a bound cache service the download is started directly.
                                // Without one, the same request goes to AudioCacheService as an
                                // intent.
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, true, intent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT", intent);
                                    startService(cacheIntent);
                                }
                                eventName();
                                getString(R.string.Audio594662_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio594662");
                            } else {
                                Toast.makeText(Audio594662.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Group 12 downloads without playing: AUTOPLAY is false and no play
                            // intent is passed.
                            if (cacheService != null) {
                                cacheService.downloadFile(selectedItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one the action is still
                    // consumed but does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    handled = true;
                    break;
                // Groups 14 and 15 both play the row and log a Play event.
                case 14:
                case 15:
                    playTrack(position);
                    eventName();
                    getString(R.string.Audio594662_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio594662");
                    handled = true;
                    break;
                case 16:
                    // pause
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio594662.this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                case 17:
                    // stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio594662.this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                case 18:
                    // clear play record
                    if (audioService != null && playlist != null) {
                        boolean reloadList = false;
                        // if this is the current track, rewind it as well
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            reloadList = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            reloadList = true;
                        }
                        if (reloadList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19:
                    // delete play item
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                // With a bound cache service the delete is direct; otherwise a
                                // DELETE intent carries the uri.
                                cacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", selectedItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
            // Groups with no case here fall through to the superclass.
            return handled || super.onContextItemSelected(item);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the PendingIntent a finished download fires. It starts AudioService with PLAY for
     * trackIndex and embeds a second PendingIntent, with its own request code, that loads this
     * screen's saved playlist file.
     */
    private PendingIntent broadcastIntent(Playlist playlist, int trackIndex, String title, int requestCode) {
        // Explicit intent to AudioService with the PLAY action, track index and player type 0.
        Intent playIntent = new Intent("com.mivorio.dev897117.app1034306.audio.action.PLAY", null, Audio594662.this, AudioService.class);
        playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
        if (playlist != null) {
            // Without a playlist no PLAYLIST_ID extra is added.
            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_MANAGER_PREFIX", Audio594662_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TITLE", title);
        }
        Intent loadIntent = Audio594662_PlaylistManager.createLoadIntent(Audio594662.this, "Audio594662_playlist.json");
        // A fresh IdGenerator code keeps this PendingIntent from matching another one whose intent
        // differs only in extras.
        PendingIntent loadPendingIntent = PendingIntent.getService(Audio594662.this, IdGenerator.next(), loadIntent, 0);

        playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        // With flags 0, an existing PendingIntent with the same code and an equal intent would be
        // returned with its old extras.
        PendingIntent downloadIntent = PendingIntent.getService(Audio594662.this, requestCode, playIntent, 0);
        return downloadIntent;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react here. EXPANDED re-expands, and SAVED reloads the file with a
        // 24-hour max age.
        if (playlistExpandable) {
            // Ads are refreshed only for expandable lists, alongside the list check.
            AdManager.refresh();
            // The manager's stored status picks the action; any status other than EXPANDED or
            // SAVED leaves the list as it is.
            PlaylistStatus status = Audio594662_PlaylistManager.readStatus(Audio594662.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * One Toast is reused, so quick mode changes replace its text rather than queueing new toasts.
     */
    private void showToast(String message) {
        // Null or empty text shows nothing.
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                // Play hands this list to the service and starts at its current index, or at 0
                // without a list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio594662.this, audioService.getClass());
                    // Without a playlist the track index defaults to 0.
                    intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getString(R.string.Audio594662_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio594662");
                }
                break;
            // Pause and stop are sent even when the service is playing another list.
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio594662.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio594662.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // When the service is not playing this list, prev and next only move the local
                // cursor and redraw.
                if (isPlayingThisList()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio594662.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // previous and next move only the local current index and redraw; no sound
                    // starts.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio594662.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisList()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio594662.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio594662.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Shuffle toggles between its two modes, with a toast reporting the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            case R.id.indicator_repeat:
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance is true from here until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean retainingInstance;
    /**
     * Track requested by the launching intent, or -1; consumed by refreshList or
     * onServiceConnected, whichever can play it first.
     */
    private int autoPlayTrack = -1;

    /**
     * These keys must match those read in onCreate. The scroll offset is taken from the live
     * dialog view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a lookup runs; onCreate then treats the restore as having track info.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", errorMessage);
        outState.putBoolean("ShowingTrackInfo", trackInfoLoaded);
        if (trackInfoLoaded) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The live offset is read only while the dialog has content; otherwise no
                    // offset is written and onCreate restores 0.
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", itemName);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackTitle);
        outState.putString("TrackInfoShoutcast", trackInfoExtra);
        outState.putString("TrackInfoDescription", itemDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again on every start, so a changed preference takes effect after
        // returning.
        this.playerMode = PodcastPreferences.getPlayerType(Audio594662.this);
        // bindRequested blocks a second bind while the first is still pending. onStop resets it
        // when unbinding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev897117.app1034306.audio.action.START", null, Audio594662.this, AudioService.class);
            intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once here and unregistered and cleared in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter mainFilter = new IntentFilter("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED");
            mainFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mainFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED");
            mainFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED");
            mainFilter.addAction("com.mivorio.dev897117.app1034306.broadcast.ERROR");
            // Broadcasts without categories still match, because a filter may list categories the
            // intent lacks.
            mainFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, mainFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev897117.app1034306.Audio594662.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev897117.app1034306.Audio594662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev897117.app1034306.Audio594662.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev897117.app1034306.Audio594662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev897117.app1034306.Audio594662.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Controls are drawn from the current service reference, which can still be the one kept
        // from before onStop.
        updateControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll is saved on every pause so a later restoreScroll returns to the same row.
        saveScroll();
        retainingInstance = false;
    }

    /**
     * The expandable list is saved unless the manager is busy saving or expanding it.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Non-expandable lists are rebuilt from resources on each create, so only expandable ones
        // are saved.
        if (playlistExpandable) {
            if (!Audio594662_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Unbinding happens only when bound; both flags are then reset so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(audioConnection);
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
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The views are cleared so the next updateControls and setTitleText look them up again.
        titleView = null;
        seekBar = null;
        // The spinner stops and the blinker ends with the time visible.
        stopProgress();
        showTitle();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled, and the service reference is dropped before the
        // superclass teardown.
        if (infoTask != null) {
            // A cancelled task is dropped so nothing refers to it after teardown.
            infoTask.cancel(true);
            infoTask = null;
        }
        // pendingItem and the service reference are cleared whether or not a task was running.
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The refresh action exists only for expandable lists. A spinner requested earlier starts once
     * refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is forced into the bar with its icon when enabled.
        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            // refreshItem is captured before startProgress so a spinner deferred earlier can
            // expand it.
            this.refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Returns the superclass's createOptionsMenu result for the same inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                // Shows the no-current-track toast in every case, whatever is playing.
                Toast.makeText(Audio594662.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle submenu items leave handled false, so the superclass also sees them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio594662.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll is saved first so the rebuilt list reopens at the same row.
                saveScroll();
                expandPlaylist();
                eventName();
                getString(R.string.Audio594662_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio594662");
                handled = true;
                break;
            case R.id.share:
                String text = "";
                // The service's title comes first, with the stream URL added for stream items.
                // Otherwise the playlist's current item is described.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder counts as having no title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    } else {
                        text = "";
                    }
                    // if it's a stream url, add the url to the share text.
                    AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null && selectedItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += selectedItem.uri;
                    }
                } else if (playlist != null) {
                    // Without a current index the text stays empty and the TrackNames fallback
                    // applies.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem selectedItem = playlist.getCurrentItem();
                        text = describeItem(selectedItem);
                    }
                }
                // If no text was built, the share falls back to TrackNames for lastIndex.
                if (text.length() == 0) {
                    String name = TrackNames.getName(Audio594662.this, lastIndex);
                    text = getString(R.string.listening_to, name);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The submenu entry for each current mode is checked. Repeat defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int modeId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = shuffleMenu.findItem(modeId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu shuffleMenu = repeatModeItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat starts at the off item and changes only for ONE_TRACK or ALL_TRACKS.
                int modeId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = shuffleMenu.findItem(modeId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

}
