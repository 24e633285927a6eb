/*
 * Shows one playlist of audio tracks in a RecyclerView with transport controls (play, pause,
 * previous, next, seek bar, shuffle and repeat), and drives a bound AudioService that does the
 * actual playback. The playlist is either built at once from resource arrays or requested from
 * Audio594642_PlaylistManager through LOAD and EXPAND intents, and the manager answers with local
 * broadcasts that PlaylistManagerReceiver applies. AudioServiceReceiver mirrors the service's
 * state, position and now-playing text into the controls, but only while isPlayingCurrentPlaylist
 * says the service holds this activity's list. onStart binds the service and registers the
 * receivers, and onStop unbinds and unregisters them, so all UI syncing happens between those two
 * calls. A per-row context menu offers track info dialogs, sharing, cache actions and setting a
 * track as a system sound, which first passes through a write-settings and storage permission
 * chain.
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

import com.mivorio.dev897117.app1034306.Playlist.RepeatMode;
import com.mivorio.dev897117.app1034306.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and also the adapter's item-click
 * and context-menu listener, which is why refreshPlaylistAdapter hands `this` to the
 * PlaylistAdapter constructor three times.
 */
public class Audio594642 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
    /**
     * Assigned in onCreate; playTrack, the receivers, onClick and the service connection call
     * getAdapter on it without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by restoreListPosition and saveListPosition to move to and read the first visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action view can only be expanded once onCreateOptionsMenu has stored
     * refreshMenuItem; when it isn't there yet, the request is parked in progressWhenReady and
     * onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation()
    {
        // Starts as the deferred case and is switched off only when the menu item exists and the
        // animation could start right away.
        boolean async = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            async = false;
        }

        progressWhenReady = async;
    }

    /**
     * Collapsing the action view and clearing progressWhenReady together keeps a menu that is
     * created later from restarting an animation that has already been stopped.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service.
     * With a bound service playing this playlist, it loads duration and position and restarts the
     * one-second progress loop; otherwise it disables and zeroes everything and shows the no_track
     * title. Nothing happens when the layout has no seek bar.
     */
    private void refreshPlaybackUi()
    {
        // Looked up again on every call because onStop clears the seekBar field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {

            //
            //  synchronize the UI with the audio service
            //
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The seek bar's max is the service's duration, so progress values set later
                    // and positions passed to seekTo share the service's units.
                    seekBar.setMax(audioService.getDuration());

                    //
                    //  Show some indication of what is going on even if there is no track
                    //  info. The title should already be set properly if there is track info.
                    //
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // The service reports -1 for an unknown position, which is shown as 0 progress
                    // and "0:00".
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // pos is reused for the duration, where -1 again means unknown and shows
                    // "0:00".
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTotalTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the progressUpdater loop one second from now; that runnable keeps
                    // reposting itself only while the service reports playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each refresh. Only fromUser changes are acted on, so
                // setProgress calls made by progressUpdater and the position broadcast do not seek
                // the service in a loop.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        //
                        //  If the user moves the seek bar, go ahead and update the service
                        //  as long as he hasn't just switched to another playlist.
                        //
                        if (fromUser) {
                            if (audioService != null) {
                                // If the user has switched to another playlist since the bar was
                                // set up, the drag only moves the time label and the service keeps
                                // its position.
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // make sure the buttons are showing the right one
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                //
                //  Make sure the seek bar is disabled and reset
                //
                seekBar.setEnabled(false);
                // The reset branch also clears the title to no_track, which later lets
                // setTrackTitle calls in this method and the receiver overwrite it.
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                // A blinking time label would otherwise keep blinking after the service stops or
                // moves to another playlist.
                stopBlinking();

                // The rows are redrawn so that any playing or paused marker drawn by the adapter
                // is cleared too.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist item with the
     * files on disk and with what the audio service is doing right now. doInBackground returns
     * true when any record was changed and onPostExecute then redraws the whole list. The activity
     * field must be assigned before execute, since every step reads the playlist and services
     * through it.
     */
    final class CacheSyncTask
            extends AsyncTask<Object, Object, Boolean>
    {
        @Override
        protected Boolean doInBackground(Object[]objects)
        {
            boolean changed;
            boolean cacheEnabled;
            boolean prefetchEnabled;
            boolean playing;
            AudioItem current;
            int n;
            int i;
            AudioItem item;
            String url;

            changed = false;

            // Without a playlist or a cache service nothing is checked and false is returned, so
            // no redraw follows.
            if (activity.playlist != null && activity.audioCacheService != null) {

                // With the cache disabled, every pinned or downloaded item is treated as if its
                // file were gone, so pins are cleared and DOWNLOADED records drop to NONE.
                cacheEnabled = CachePreferences.isCacheEnabled();
                prefetchEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {

                    // playing means the service holds this same playlist; only then can a row be
                    // the service's current item.
                    playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (playing) {
                        current = activity.audioService.getCurrentItem();
                    }
                    else {
                        // Placeholder so that isSameItem has something to compare against. The
                        // state write further down is gated by playing anyway.
                        current = AudioItem.empty();
                    }

                    // First loop, used when an audio service is bound: file checks plus
                    // playback-state bookkeeping.
                    n = activity.playlist.size();
                    for (i = 0; i < n; ++i) {
                        // Checked once per item so that cancel(true) from onStop ends the scan
                        // early; changes already written for earlier items remain.
                        if (isCancelled())
                            break;

                        item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        url = item.uri;
                        boolean isCurrent = item.isSameItem(current);

                        // Only items the cache service already has a record for are checked
                        // against the disk; others skip straight to the current-item step below.
                        if (activity.audioCacheService.isInCache(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // A pinned item keeps its pin only if its file still exists; a pinned
                            // item whose file is present changes nothing and does not set changed.
                            if (cacheItem.pinned) {
                                // check to make sure the file still exists
                                boolean hasCache = false;
                                if (cacheEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0) {
                                    hasCache = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                }
                                if (!hasCache) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // check to make sure the file still exists
                                boolean hasCache = false;
                                if (cacheEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0) {
                                    hasCache = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                }
                                // A downloaded item whose file exists gets its flag set; one whose
                                // file has gone drops back to NONE. Either way changed becomes
                                // true, so any DOWNLOADED row forces a redraw.
                                if (hasCache) {
                                    // reflect the new state
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                                else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // With auto download on, queued items start downloading, except items
                            // that aren't downloadable and live streams.
                            if (prefetchEnabled && (cacheItem.state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.PLAYING
                                    || cacheItem.state == CacheItem.CacheState.STREAMING) {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current item is set to STOPPED. Example: row 3 was
                                // marked PLAYING, the service now plays row 5, so row 3 becomes
                                // STOPPED.
                                if (!playing || !isCurrent) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current item's state is written whether or not it had a cache
                        // record: STREAMING or PLAYING while playing, PAUSED when paused, and left
                        // alone in any other service state.
                        if (playing && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Second loop, used with no audio service bound: it repeats only the pinned
                    // and downloaded file checks and writes no playback states.
                    n = activity.playlist.size();
                    for (i = 0; i < n; ++i) {
                        if (isCancelled())
                            break;

                        item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        url = item.uri;
                        if (activity.audioCacheService.isInCache(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.pinned) {
                                // check to make sure the file still exists
                                boolean hasCache = false;
                                if (cacheEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0) {
                                    hasCache = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                }
                                if (!hasCache) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // check to make sure the file still exists
                                boolean hasCache = false;
                                if (cacheEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0) {
                                    hasCache = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                }
                                if (hasCache) {
                                    // reflect the new state
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                                else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean fullRefresh)
        {
            if (!isCancelled() && fullRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }

        Audio594642 activity;
    }

    /**
     * Inflated in onCreateDialog for TRACK_INFO_DIALOG; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    
    /**
     * Vertical offset of the track info scroll view; showTrackInfo resets it to 0,
     * onSaveInstanceState stores the live value and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;

    /**
     * These strings feed the track info dialog; they are written by fillTrackInfo and carried
     * through the instance-state bundle so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while the track info dialog is open; cleared by its OK button and cancel listener, and
     * checked by onPrepareDialog before filling the view.
     */
    boolean showingTrackInfo;

    /**
     * Item whose info is being fetched; it is saved as a parcelable so that a fetch interrupted by
     * recreation is still known to be pending.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a track's uri by isNewUrl and saved and restored through the instance-state
     * bundle.
     */
    volatile String lastLoadedHtml;
    
    /**
     * Null until onCreateOptionsMenu runs with needRefreshAction set; the refresh animation
     * helpers check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    private boolean retainedInstance;

    /**
     * Request to play track 0 once both playlist and service are ready; every place that checks it
     * resets it to false afterwards.
     */
    private boolean autoPlayPending;

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
     * maxAge goes to the manager as its MAX_AGE_MILLISECS extra; onCreate passes 86400000 (24
     * hours) or 0.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594642.PlaylistManager.action.LOAD", null,
                this, Audio594642_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594642_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
    /**
     * The intent carries only the file name, so the playlist is handed over through the static
     * setCurrentPlaylist before startService; calling it in the other order could let the service
     * run before the list is in place.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594642.PlaylistManager.action.SAVE", null,
                this, Audio594642_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594642_playlist.json");
        Audio594642_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds the share text for an item as "title (artist, album, year)" with missing parts left
     * out, plus the uri for remote items. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". Without a title the uri alone is used; the text, possibly empty,
     * always goes through the listening_to format string.
     */
    private String describeTrack(AudioItem item)
    {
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
                // The bracket is added only when at least one of artist, album or year is
                // non-empty, so a bare title stays as it is.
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
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Only remote items add their uri, since a link to a local file would mean nothing
                // to the person receiving the share.
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    text = title;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Fills the track-info fields that onPrepareDialog reads. TrackInfo2.empty() is compared by
     * identity, so failure paths must pass that same instance to reach the plain branch. The text
     * built here is plain lines joined by the platform line separator. Artist, album and year come
     * from the file's tags and are cleared for a stream, which hides those sections. item must
     * not be null.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info, TrackInfo tags)
    {
        String html;

        if (info != null && info != TrackInfo2.empty()) {
            // The platform line separator joins the lines that the dialog shows in a plain
            // TextView.
            String cr = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // For a stream with a current song, the item title and the song are separated by
                // one blank line, as in "Station", empty line, "Song".
                trackInfoTitle = item.title + cr + cr + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            html = "";
            // A non-zero status selects the online text and zero selects offline; the following
            // lines append listener counts and the bitrate one per line.
            html = html + getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            html = html + cr;

            html = html + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            html = html + cr;

            html = html + getString(R.string.metadata_peak_listeners, info.peakListeners);
            html = html + cr;

            html = html + getString(R.string.metadata_max_listeners, info.maxListeners);
            html = html + cr;

            html = html + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            // No stream info (null or the shared empty instance) leaves only the item title and an
            // empty stream section, which onPrepareDialog then hides.
            trackInfoTitle = item.title;
            html = "";
        }

        trackInfoShoutcast = html;
        // The stream path passes null tags, so artist, album and year become empty strings rather
        // than null.
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the info tasks' listeners when a fetch finishes. The task and pending item are
     * cleared at once so a later cancel or save sees no fetch in progress; the dialog work is
     * posted to the handler, which was created with the activity in its constructor.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info, final TrackInfo tags)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            public void run()
            {
                // The progress dialog is removed rather than dismissed, so the next showDialog for
                // it builds a new one and onPrepareDialog starts a fresh fetch.
                removeDialog(GETTING_TRACK_INFO_DIALOG);

                fillTrackInfo(item, info, tags);

                // A newly shown dialog starts at the top; onSaveInstanceState later replaces this
                // with the live offset.
                trackInfoScrollY = 0;

                showingTrackInfo = true;

                showDialog(TRACK_INFO_DIALOG);
                isNewUrl(item.uri);
            }
        });
    }

    /**
     * True for any non-null url that differs from lastLoadedHtml; a null url gives false, which
     * sends a live stream straight to the empty-info path in onPrepareDialog.
     */
    private boolean isNewUrl(String url)
    {
        return url != null && !url.equals(lastLoadedHtml);
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, updates
     * the icon, saves the mode and shows the toast if one is given. Switching to SHUFFLE
     * reshuffles the list.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                p.shuffleMode = mode;
                if (mode == ShuffleMode.SHUFFLE) {
                    // Avoids shuffling the service's list twice: if it already has the same order
                    // as the activity's list (for example because both fields refer to one
                    // Playlist that was shuffled just above), it is left as is.
                    boolean shuffle = true;
                    if (playlist != null) {
                        shuffle = !p.hasSameOrder(playlist);
                    }
                    if (shuffle) {
                        p.shuffle();
                    }
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // Stored as the enum's name; loadSavedShuffleMode reads it back with valueOf, so
                // renaming an enum constant would make an old saved value throw.
                ed.putString(PREF_SHUFFLE_MODE, mode.name());
                ed.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }
    
    /**
     * Same steps as setShuffleMode for the repeat mode, except that the service gets the mode
     * through its own setter and nothing is reordered.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_REPEAT_MODE, mode.name());
                ed.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    //
    //  context menu stuff
    //
    private static final int TRACK_INFO = 6;

    /**
     * Menu group ids. onCreateItemContextMenu puts the action in the group id and the row position
     * in the item id, and onContextItemSelected switches on the group id.
     */
    private static final int SET_AS_RINGTONE = 1;
    private static final int SET_AS_NOTIFICATION_SOUND = 2;
    private static final int SET_AS_ALARM_SOUND = 3;
    private static final int SHARE_ITEM = 4;
    private static final int PLAY_AND_CACHE = 11;
    private static final int CACHE_FILE = 12;
    private static final int CANCEL_CACHE = 13;
    private static final int PLAY_ITEM_NOW = 14;
    private static final int PLAY_ITEM_NEXT = 15;
    private static final int PAUSE_ITEM = 16;
    private static final int STOP_ITEM = 17;
    private static final int REWIND_ITEM = 18;
    private static final int DELETE_FROM_CACHE = 19;

    //
    //  external storage permissions
    //
    private static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE_RINGTONE = 1;
    /**
     * Permission request codes, also kept in pendingRequestCode; their numbers equal some menu
     * group ids, but the two sets are only ever compared within their own switch statements.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE_ALARM = 3;
    /**
     * These two remember the requested sound type and row across the asynchronous permission and
     * settings round trips; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    //  different media players available
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * One Toast is reused by showToast so a new message replaces the current text instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Returns null when there is no RecyclerView or no adapter yet; the cast assumes only
     * PlaylistAdapter is ever set.
     */
    private PlaylistAdapter getAdapter()
    {
        PlaylistAdapter adapter = null;
        if (recyclerView != null) {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
        }
        return adapter;
    }

    /**
     * Last text given to setTrackTitle; several places compare it with the no_track string to
     * decide whether to overwrite the title, and it is saved in the instance state.
     */
    private String statusText;

    /**
     * The list this activity shows; PlaylistManagerReceiver and onServiceConnected may replace it,
     * the latter with the service's own instance.
     */
    private Playlist playlist;
    /**
     * Passed to TrackNames.getName to build fallback share text when no track description is
     * available.
     */
    int shareIndex = -1;

    private CacheHolder pendingMetadataTask;
    private int controlsBackgroundColor;

    /**
     * Tints for controls; applyThemeColors replaces the constructor defaults. Primary marks active
     * controls, secondary marks inactive shuffle and repeat indicators.
     */
    private int primaryColor;
    private int secondaryColor;
    private CacheSyncTask cacheTask;
    
    /**
     * bindRequested stops onStart from calling bindService again while a bind is still on its way;
     * onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private LocalBroadcastManager broadcastManager;
    /**
     * Feature switches checked when building the context menu and again when an item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    private SetRingtoneReceiver setRingtoneReceiver;

    private boolean blinkVisible;
    /**
     * Created in the constructor and never replaced, so runnables posted to it run on the thread
     * that created the activity.
     */
    private final Handler handler;
    private int displayRotation;

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, -1 meaning none; it is consumed
     * once by whichever of refreshPlaylistAdapter or onServiceConnected first finds both playlist
     * and service.
     */
    private int autoPlayTrackIndex = -1;
    
    /**
     * Static, so one policy object is shared by every instance of this activity.
     */
    private static MivorioActivity.AdPolicy settingsHelper = new MivorioActivity.AdPolicy();
    private static boolean sFlag = true;

    /**
     * Sets the same defaults as the field initializers; the handler is created here so it belongs
     * to the thread constructing the activity.
     */
    public Audio594642()
    {
        handler = new Handler();
        toast = null;
        primaryColor = 0xdfffffff;
        secondaryColor = 0xdfffffff;
        blinkVisible = false;

        serviceBound = false;
        bindRequested = false;

        pendingItemId = -1;
        pendingRequestCode = -1;
        shareIndex = -1;

        displayRotation = -1;

        playerType = PlayerType.STREAM;
    }

    private final static String NO_FORCED_PACKAGE = "none";

    /**
     * Gives "audio_event": "Audio" lowercased is "audio", then "_event" is appended.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts a rebuild of the playlist by the manager service. A playlist shell with id, load
     * mode, saved shuffle and repeat modes and owner class is handed over statically, and the
     * intent names the resource arrays for files, titles, descriptions and types.
     * SAVE_AFTER_EXPANDING asks the manager to save the result; PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast later stops the refresh animation started here.
     */
    private void expandPlaylist()
    {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594642.PlaylistManager.action.EXPAND", null,
                context, Audio594642_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio594642/playlist_30";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist p = builder.build();

        // Must be set before startService, because the manager reads the shell from this static
        // slot rather than from the intent.
        Audio594642_PlaylistManager.setCurrentPlaylist(p);

        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio594642_track_files);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio594642_track_titles);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio594642_track_descriptions);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio594642_track_types);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594642_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll position. A pending auto-play then starts only if the service is stopped,
     * or paused on a different list, so an already playing or paused session of this list is not
     * interrupted. Example: autoPlayTrackIndex 4 while the service is paused on this list plays
     * nothing, yet the index is still cleared.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio594642));
        }
        else {
            PlaylistAdapter adapter = getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Done after the adapter has the list, so the saved index refers to rows that exist.
        restoreListPosition();

        //
        //  check to see if we need to start playing
        //
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE; this named file holds the shuffle and repeat modes, separate from
     * the per-activity file used for the list position.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev897117.app1034306.AudioActivity", 0);
    }

    /**
     * The shuffle mode is stored under the key "PLAYLIST_MODE".
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Saved preference wins. loadSavedRepeatMode falls back to OFF when the key is missing, so it
     * returns non-null whenever the preferences object exists, and the playlist and service
     * fallbacks are reached only if getSharedPreferences returns null.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode mode = RepeatMode.OFF;
        RepeatMode saved = loadSavedRepeatMode();
        if (saved != null) {
            mode = saved;
        }
        else if (playlist != null) {
            mode = playlist.repeatMode;
        }
        else if (audioService != null) {
            mode = audioService.getRepeatMode();
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then playlist, then service, with SEQUENTIAL
     * when none applies.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode mode = ShuffleMode.SEQUENTIAL;
        ShuffleMode saved = loadSavedShuffleMode();
        if (saved != null) {
            mode = saved;
        }
        else if (playlist != null) {
            mode = playlist.shuffleMode;
        }
        else if (audioService != null) {
            mode = audioService.getShuffleMode();
        }
        return mode;
    }

    private RepeatMode loadSavedRepeatMode()
    {
        RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException when the stored string isn't a RepeatMode
            // constant name.
            mode = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
        }
        return mode;
    }

    private ShuffleMode loadSavedShuffleMode()
    {
        ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private final static String PREF_LIST_INDEX = "listIndex";
    private final static String PREF_PLAYER_STATE = "playerState";
    private final static String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Reads from getPreferences, the per-activity file, not from getAudioPreferences.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int currentTop = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentTop);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null) {
            // -1 means no row is fully visible (for example an empty list), which is stored as 0
            // so restoreListPosition scrolls to the top.
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) {
                currentIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(PREF_LIST_INDEX, currentIndex);
                    if (playlist != null) {
                        // Playback state and current index are written next to the list position
                        // in the same commit.
                        ed.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        ed.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    //
    //  Hand the given playlist to the audio service, keeping the service's current
    //  track and state when it is playing the same list.
    //
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // If the service plays a list that doesn't match the activity's list and isn't newPlaylist
        // either, the method returns and the service keeps its list. Otherwise the service's
        // current item is located in the new list when needed, its playback state is copied over,
        // and the service is given the new list with resume position 0.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The index is recomputed only when the service's own index doesn't point at
                    // its current item. The item is then searched by identity, then by uri; if the
                    // service is on row 7 of the old order and the new list has that track at row
                    // 2, the index becomes 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 (item not found) leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * On connect it stores the service, syncs the UI, starts blinking for a paused session of this
     * list, then reconciles playlists: an empty service receives this list, and a service already
     * on the same list is adopted so both share one object. A pending auto-play then starts
     * without the stopped or paused check used in refreshPlaylistAdapter.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is expected to be a ServiceBinder whose serviceRef holds the service.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            //
            //  When we first bind, make sure we know what state we're in and configure the
            //  the UI properly.
            //
            refreshPlaybackUi();

            //
            //  Don't start blinking if we're paused, but the service isn't playing this playlist.
            //
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            //
            //  If we have taken over a playlist that the audio service is playing, make sure we sync up
            //  to the reality of the audio service and vice versa
            //
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is handed this list with auto-resume
                // off, so it waits for a play command.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    //
                    //  Service is not playing anything yet, so get it setup and ready to play
                    //
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    //
                    //  Service has a playlist, so do a comparison of the two lists
                    //  to decide if we need to regenerate the adapter or if we ignore
                    //  this playlist.
                    //
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Sync up with the already playing service
                        playlist = servicePlaylist;
                        // After adopting the service's playlist object the adapter is pointed at
                        // it as well, so the rows show the service's current index and order.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
                        if (a != null) {
                            a.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (autoPlayTrackIndex >= 0) {
                    //
                    //  user selected a track, so start playing it immediately
                    //
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }

            }

            // Icons are set after reconciliation; getShuffleMode and getRepeatMode prefer the
            // saved preferences over either playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * On connect it stores the cache service, selects "audio_cache.dat" and then calls
     * loadAndMerge with "Audio594642_cache.dat", in that order. A disconnect drops the pending
     * metadata task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio594642_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            pendingMetadataTask = null;
        }
    };

    private static boolean isExternalStorageMounted()
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // external storage is available
            return true;
        }

        return false;
    }

    /**
     * Checks in order: external storage mounted, playlist present, row valid, not a live stream,
     * and a phone for ringtones; each failure shows a long toast and returns. On success
     * SetRingtoneService gets the item, the playlist folder and the ringtone type, and reports
     * back through broadcasts handled by SetRingtoneReceiver.
     */
    private void setAsSound(int itemId, int ringtoneType)
    {

        if (isExternalStorageMounted()) {

            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item = null;
            // An out-of-range itemId leaves item null and ends in the could-not-get-selected-item
            // toast rather than an exception.
            if (playlist.isValidIndex(itemId)) {
                item = playlist.getItem(itemId);
            }
            if (item == null) {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            // a live stream cannot be used as a sound
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                return;
            }

            //
            //  a ringtone needs a phone
            //
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);

        }
        else {

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Gate for nearly all UI syncing: false without a service or a playlist, otherwise the result
     * of Playlist.isSamePlaylist against the service's list.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            //
            //  If the activity's playlist (the active list in the UI) is the same
            //  as the audio service's playlist, then this binding we have is the
            //  one to use. Otherwise the service is playing something else.
            //
            if (playlist.isSamePlaylist(servicePlaylist)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the playlist's cursor to itemId, hands the list to the service and sends its play
     * action with TRACK_INDEX. Without a service, or when the adapter has no item there, nothing
     * is played, though the cursor has already moved.
     */
    private void playTrack(int itemId)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(itemId);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            PlaylistAdapter a = (PlaylistAdapter)adapter;
            item = (AudioItem)a.getItem(itemId);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", itemId);
                startService(intent);

                // this is a good time to kill the current title
                trackTitleView = null;

                // If the connection was lost, the same play intent is used to bind again and
                // onServiceConnected does the UI refresh; otherwise it is done here.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    // make sure we sync up the UI with the audio service
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings; any other value throws
     * IllegalArgumentException, and the callers shown here pass only those three.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        
        return getString(resId);
    }

    /**
     * From Android M on, changing a system sound needs the WRITE_SETTINGS grant the user gives in
     * system settings; earlier versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(this));
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE (for example a
     * Wi-Fi-only tablet) returns false, which hides the ringtone entry and blocks setting one.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (manager == null) {
            return true;
        }
        else if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }

        return true;
    }

    /**
     * Exactly one of play or pause is visible: pause only when playing is true and the service
     * holds this list. The button references are looked up once and kept.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean actuallyPlaying = false;

        //
        //  Only show the pause button when this playlist is the one playing
        //
        if (playing && isPlayingCurrentPlaylist()) {
            actuallyPlaying = true;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (actuallyPlaying) {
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
            if (actuallyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * bg is the foreground color from applyColors; -1 means take the primary text color of the
     * toolbar theme, and if that theme attribute is 0 primaryColor keeps its current value. The
     * secondary color is derived from the primary one when a toolbar theme exists. Primary tints
     * the main buttons, title and times; secondary tints the shuffle and repeat indicators until
     * their update methods retint them.
     */
    private void applyThemeColors(int bg)
    {
        if (bg == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                bg = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                primaryColor = bg;
            }
        }
        else {
            primaryColor = bg;
        }

        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarColor = ThemeUtils.getThemedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryTextColor(toolbarColor, primaryColor);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is set even when the view can't be found, so the value is still saved and
        // compared later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Runs every second while the service is playing, copying its position into the seek bar and
     * current-time label, and stops rescheduling once the service stops playing or onStop has
     * cleared seekBar. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible; it does nothing until
     * setCurrentTimeText has looked the label up.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlinking()
    {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void stopBlinking()
    {
        // Stopping ends with the label made visible, so the time is not left hidden when blinking
        // stops in its invisible phase.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the playlist manager's answers. LOADED and EXPANDED both adopt the manager's
     * playlist with the saved modes, sync it to the service and refresh the list; NOT_LOADED
     * starts an expansion; an ERROR with status ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev897117.app1034306.Audio594642.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Evaluated before the playlist field is replaced, so it compares the service's
                // list with the old list; it is false without a service.
                boolean samePlaylist = (audioService != null) && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The manager returns the result through the same static slot that savePlaylist
                // and expandPlaylist fill.
                Playlist p = Audio594642_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved again right away, carrying the modes applied above.
                    savePlaylist();

                    // A service that had no list or was on this list is explicitly handed the new
                    // object, even when syncServicePlaylist returned early.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlaybackUi();

                    //
                    //  If we are currently paused and playing this playlist,
                    //  start blinking
                    //
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev897117.app1034306.Audio594642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so a full expansion from the resource arrays
                // is started.
                expandPlaylist();
            }
            else if ("com.mivorio.dev897117.app1034306.Audio594642.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // The expanded case mirrors the loaded case but does not save
                // (SAVE_AFTER_EXPANDING already asked the manager to) and does not refresh the
                // playback UI.
                boolean samePlaylist = (audioService != null) && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio594642_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Runs even when the manager returned no playlist, so the animation stops on every
                // PLAYLIST_EXPANDED.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev897117.app1034306.Audio594642.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            }
            else if ("com.mivorio.dev897117.app1034306.Audio594642.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException if the status name isn't a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            // nothing to do
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors service broadcasts into the UI, but returns at once unless the service holds this
     * activity's list, so a session of another list leaves these controls alone.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            //
            //  If there is no service bound, or we are playing something else,
            //  ignore what is happening.
            //
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.STATE");
                intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                // valueOf throws for a state name that isn't a PlaybackState constant, and for a
                // missing (null) name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                case Stopped:
                    resetSeekBarAndTime();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // On stop a real title is blanked, while a no_track title is kept.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Preparing already shows the pause button and a zeroed time, before the
                    // service reports Playing.
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    // refreshPlaybackUi reloads the duration and restarts the one-second progress
                    // loop.
                    refreshPlaybackUi();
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
                // Every state change redraws all rows so per-row playing markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. When the service is stopped and the title isn't
                // already no_track, an empty string is shown instead; for example a late
                // now-playing text after Stopped blanks the title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            }
            else if ("com.mivorio.dev897117.app1034306.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    /**
     * Looks up the seek bar if onStop had cleared it; only progress and the current-time label are
     * reset, the duration label is kept.
     */
    private void resetSeekBarAndTime()
    {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            // reset the seek bar and time
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * SEQUENTIAL and unknown modes get the shuffle drawable in the secondary tint; SHUFFLE keeps
     * the current drawable and switches to the primary tint, so an active mode looks highlighted.
     */
    private void updateShuffleIcon(ShuffleMode mode)
    {
        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (mode) {
            case SEQUENTIAL:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Repeat-one uses its own drawable and ALL_TRACKS the plain repeat drawable, both in the
     * primary tint; OFF and unknown modes use the plain drawable in the secondary tint.
     */
    private void updateRepeatIcon(RepeatMode repeatMode)
    {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeatMode) {
            case ONE_TRACK:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The same listener receives both OK and Cancel and tells them apart by its which argument;
     * the separate cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Records the pending action, then either asks for WRITE_EXTERNAL_STORAGE (after an
     * explanation dialog when the platform recommends one) or, if already granted, sets the sound
     * at once. A request finishes in onRequestPermissionsResult, which reads pendingItemId because
     * the result carries only the request code.
     */
    private void requestStoragePermission(int requestCode, int itemId)
    {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    //Prompt the user once explanation has been shown
                                    ActivityCompat.requestPermissions(Audio594642.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemId = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            }
            else {
                //  No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Already granted: the code picks the sound type and pending state is cleared; an
            // unknown code does nothing but clear.
            switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_STORAGE_RINGTONE:
                setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case MY_PERMISSIONS_REQUEST_WRITE_STORAGE_NOTIFICATION:
                setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MY_PERMISSIONS_REQUEST_WRITE_STORAGE_ALARM:
                setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Explains and then opens the system write-settings screen for this package with request code
     * 50; onActivityResult picks it up and continues with the storage step when the grant was
     * given.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId)
    {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            //Prompt the user once explanation has been shown
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev897117.app1034306"));
                            // 50 is the code that onActivityResult matches for this screen.
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * On returning to an expandable playlist, ads are refreshed and the manager's stored status
     * decides the next step: EXPANDED starts another expansion, SAVED reloads the saved list if it
     * is at most 24 hours (86400000 ms) old, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        //
        //  Check to see if the playlist needs to be regenerated
        //
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio594642_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // 24 hours
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Null or empty messages are ignored; setShuffleMode and setRepeatMode rely on this when
     * passing null from the options menu.
     */
    void showToast(String message)
    {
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
     * The row position goes into each menu item's id and the action into its group, so
     * onContextItemSelected reads both back from the chosen item. An invalid position produces an
     * empty menu. Track info is offered only for a non-null item, and the ringtone entry also
     * needs a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as the -1 the adapter may pass for a row no longer bound, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String event = getAnalyticsEventName();
        String cat = getString(R.string.Audio594642_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio594642");
    }
    
    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio594642_activity_title);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return settingsHelper.isAllowed(this, NO_FORCED_PACKAGE);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor)
    {
        // A background of -1 leaves the controls bar as it is; the foreground, including -1 for
        // the theme default, goes to applyThemeColors.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;

            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(foregroundColor);
    }
    
    /**
     * Inflates the controls bar, wires the buttons and list, and restores dialog and status state
     * from a saved bundle. The auto-play index is read only on a fresh start. The playlist then
     * comes from one of three paths: built directly from resource arrays, loaded or expanded by
     * the manager, or, when the manager is already busy, delivered later by broadcast once onStart
     * has registered the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio594642_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID means the inflated layout keeps its own root id instead of taking one from the
            // stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        //
        //  The list UI
        //
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;
        // Restoring these fields lets onPrepareDialog refill the track info dialog after
        // recreation without fetching again.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastLoadedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running when the state was saved also counts as pending,
            // which affects the load age chosen below.
            if (pendingTrackInfoItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        //
        //  handle any incoming intent that might let us play a specific track
        //
        Intent intent = getIntent();
        // Read only when there is no saved state, so recreating the activity, for example after
        // rotation, doesn't start the same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Only one load or expansion is started at a time; if the manager is already working, its
        // broadcast will deliver the result.
        if (!Audio594642_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio594642_track_types, R.array.Audio594642_track_files);
            if (playlistExpandable) {
                //  This is an expandable playlist, so we kick off the process
                //  to expand it in the background, load it from the manager
                //  when it's ready.
                needRefreshAction = true;
                // Normally a saved list up to 24 hours (86400000 ms) old is loaded; when a track
                // info dialog is showing or pending, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending
                        ? 86400000L // 24 hours
                        : 0L);
            }
            else {
                //
                //  This is not an expandable playlist, so we just create it.
                //
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same id as the shell built in expandPlaylist, so both paths give the playlist
                // the same identity.
                builder.id = "Audio594642/playlist_30";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio594642_track_files,
                        R.array.Audio594642_track_titles,
                        R.array.Audio594642_track_descriptions,
                        R.array.Audio594642_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                // The service usually isn't bound yet at this point, so a requested auto-play is
                // normally started later by onServiceConnected.
                refreshPlaylistAdapter();
            }
        }
        else {
            // After recreation playlistExpandable and needRefreshAction come from the saved
            // bundle, so they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio594642_track_types, R.array.Audio594642_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio594642_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the control colors from the toolbar theme.
        applyThemeColors(-1);
        
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }
    
    /**
     * Every key written here must match the key onCreate reads back. The scroll offset is captured
     * only while the track info dialog is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastLoadedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }
    
    /**
     * Binds the audio service unless bound or already requested, then registers three local
     * broadcast receivers, each only if not already registered. The final refresh usually runs
     * before the connection completes and so shows the reset state until onServiceConnected
     * refreshes again.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // playerType is read from PodcastPreferences, while the bind intent below always passes 0
        // as its PLAYER_TYPE extra.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev897117.app1034306.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent within this app's process, and
            // each filter lists exactly the actions its receiver's onReceive handles.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.Audio594642.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594642.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev897117.app1034306.Audio594642.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();

    }
    
    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * cache pass, unbinds the service and unregisters all three receivers so no callbacks arrive
     * while stopped. Clearing seekBar also ends the progressUpdater loop at its next run.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        //
        //  save the playlist we have now, just in case...
        //
        if (playlistExpandable && !Audio594642_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // Only an established binding is unbound here; both flags are reset so onStart binds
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

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
        stopBlinking();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The list position is saved on every pause, so restoreListPosition sees the latest scroll
        // even if the activity is not stopped afterwards.
        saveListPosition();

        retainedInstance = false;
    }
    
    @Override
    public void onDestroy()
    {
        // The info task is cancelled so its listener cannot call showTrackInfo for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Shows share as an always-visible action, or removes it when sharing is disabled. The refresh
     * item is kept only for playlists that need it, and an animation requested before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;

        switch (item.getItemId()) {
        // Only shows the no_current_track toast; it does not scroll the list.
        case R.id.goto_current_track:
            {
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(this, R.string.no_current_track, duration);
                toast.show();
                processed = true;
            }
            break;
        case R.id.refresh:
            {
                // The position is saved first so that restoreListPosition puts the list back where
                // it was after the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                String event = getAnalyticsEventName();
                String cat = getString(R.string.Audio594642_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio594642");
                processed = true;
            }
            break;
        // Share text priority: the service's now-playing text (unless empty or no_track) plus the
        // uri of a remote current item; otherwise the playlist's current item via describeTrack;
        // otherwise the fallback name. Example: now playing "Song" on a remote item gives the
        // listening_to text for "Song", a space, then its uri.
        case R.id.share:
            String message = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem ai = audioService.getCurrentItem();
                if (ai != null) {
                    if (ai.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + ai.uri;
                    }
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = describeTrack(playlist.getCurrentItem());
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to, TrackNames.getName(this, shareIndex));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            processed = true;
            break;
        // The shuffle cases leave processed false, so super.onOptionsItemSelected also receives
        // the item.
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        // Repeat changes from the menu are applied only when a playlist exists.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                processed = true;
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            processed = true;
            break;
        }

        if (processed || super.onOptionsItemSelected(item)) {
            // returning true means the event has been handled
            return true;
        }

        // we did not handle this. pass it along
        return false;
    }

    /**
     * Handles the control buttons by view id; play sends the service's play action and other
     * buttons use the service only where it applies to this list.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service every time and starts at the playlist's
                // current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                startService(intent);
                String event = getAnalyticsEventName();
                String cat = getString(R.string.Audio594642_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio594642");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // With the service on this list, previous goes to the service; otherwise only the
            // playlist's own cursor moves and the rows are redrawn, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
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
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, duration);
                toast.show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // Same as previous: outside a session of this list, next just advances the cursor
                // with reason MANUAL.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, duration);
                toast.show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a click turns it to SEQUENTIAL.
            ShuffleMode mode = getShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Clicks cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
            RepeatMode mode = getRepeatMode();

            switch (mode) {
            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Managed dialogs. TRACK_INFO inflates the info layout and keeps it in trackInfoView; OK and
     * cancel both clear showingTrackInfo. GETTING_TRACK_INFO is an indeterminate progress dialog
     * whose cancel stops the running task and removes the dialog, so the next request builds a
     * fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        ProgressDialog dialog = null;

        switch (id) {
        case TRACK_INFO_DIALOG:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

        case GETTING_TRACK_INFO_DIALOG:
            dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
            });
            return dialog;

        default:
            return super.onCreateDialog(id);
        }
    }
    
    /**
     * Opening the progress dialog is what starts a track info fetch; opening the info dialog fills
     * its view from the stored fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case GETTING_TRACK_INFO_DIALOG:
            {
                // Chooses how to fetch: a live stream with a new url uses StreamInfoTask; a live
                // stream without one shows empty info at once; an asset reads tags through
                // AssetInfoTask from its file descriptor; anything else goes to MetadataLoader by
                // uri. Every listener ends in showTrackInfo.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask.ItemListener listener = new StreamInfoTask.ItemListener() {
                                @Override
                                public void onLoaded(TrackInfo2 info)
                                {
                                    showTrackInfo(item, info, null);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        // Passing the shared empty instance selects the plain, title-only branch
                        // of fillTrackInfo.
                        showTrackInfo(item, TrackInfo2.empty(), null);
                        return;
                    }

                    pendingTrackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            showTrackInfo(item, null, info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String url = item.uri;
                            // Assets live under the playlist's folder, or "Audio594642" without a
                            // playlist. Example: folder "music" and uri "a.mp3" open
                            // "music/a.mp3"; an empty folder opens the uri as is.
                            String folder = playlist != null ? playlist.folder : "Audio594642";
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            // openFd throws IOException for a missing asset or one stored
                            // compressed; the catch then shows the empty-info dialog through the
                            // handler.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run()
                                    {
                                        showTrackInfo(item, TrackInfo2.empty(), null);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    MetadataLoader task = new MetadataLoader(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                // No pending item (nothing requested, or cleared already) means there is nothing
                // to fetch, so the progress dialog is removed in a posted runnable after preparing
                // returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run()
                        {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
            break;

        case TRACK_INFO_DIALOG:
            // Skips filling when the dialog was closed or its view not yet inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // A missing or empty title shows the track_has_no_title string.
                String title = getString(R.string.track_has_no_title);
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title = trackInfoTitle;
                }
                textView.setText(title);
            }

            // Each section below (artist, album, year, stream info, description) shows its
            // heading, rule line and text only when its field is non-empty and hides all three
            // otherwise, so empty sections leave no gap.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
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

                    // The saved offset is applied in a posted runnable so the scroll happens after
                    // the new text has been laid out; only a shown description restores the
                    // offset.
                    final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            public void run()
                            {
                                scroll.scrollTo(0, trackInfoScrollY);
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

            break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens, so they follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        android.view.MenuItem item;
        SubMenu submenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                ShuffleMode mode = getShuffleMode();
                MenuItem submenuItem = submenu.findItem(mode == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                case OFF:
                    // do nothing
                    break;
                }
                MenuItem submenuItem = submenu.findItem(id);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * The item id is the row position that onCreateItemContextMenu stored; -1 goes to the
     * superclass. Sound actions first need write-settings access and then storage permission.
     * PAUSE, STOP and REWIND act on the service only when the row is its current track in this
     * list.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Setting the pending item before showDialog is required, because
                        // onPrepareDialog starts the fetch from this field.
                        pendingTrackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            case SET_AS_RINGTONE:
                if (ringtoneEnabled) {
                    // Without write-settings access the user is sent to system settings first, and
                    // onActivityResult continues with the storage step.
                    if (canWriteSettings()) {
                        requestStoragePermission(MY_PERMISSIONS_REQUEST_WRITE_STORAGE_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_STORAGE_RINGTONE, index);
                    }
                }
                break;
            case SET_AS_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MY_PERMISSIONS_REQUEST_WRITE_STORAGE_NOTIFICATION, index);
                    }
                    else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_STORAGE_NOTIFICATION, index);
                    }
                }
                break;
            case SET_AS_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MY_PERMISSIONS_REQUEST_WRITE_STORAGE_ALARM, index);
                    }
                    else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_STORAGE_ALARM, index);
                    }
                }
                break;
            case SHARE_ITEM:
                if (shareContextEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            // An empty description falls back to the listening_to text built from
                            // TrackNames.
                            String message = text.length() == 0
                                    ? getString(R.string.listening_to, TrackNames.getName(this, shareIndex))
                                    : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case PLAY_AND_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate IdGenerator request codes keep the play and reload
                        // PendingIntents from matching an existing one, since PendingIntent
                        // matching ignores extras but compares request codes.
                        int requestCode = IdGenerator.next();
                        Intent intent;
                        Playlist audioPlaylist = playlist;
                        String audioTitle = audioItem.title;
                        intent = new Intent("com.mivorio.dev897117.app1034306.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                        if (audioPlaylist != null) {
                            intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_ID", audioPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio594642_PlaylistManager.getPrefix());
                        if ((audioTitle != null) && !audioTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev897117.app1034306.extra.TITLE", audioTitle);
                        }

                        // The pending play intent also carries a PendingIntent to reload the saved
                        // playlist, alongside the playlist id and the manager's prefix.
                        Intent loadIntent = Audio594642_PlaylistManager.createLoadIntent(this, "Audio594642_playlist.json");
                        intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        // With a bound cache service the download is handed over directly, with
                        // the play intent to fire when done; otherwise the DOWNLOAD action is sent
                        // to AudioCacheService with AUTOPLAY true.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            String event = getAnalyticsEventName();
                            String cat = getString(R.string.Audio594642_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio594642");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CACHE_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service the download goes through a DOWNLOAD
                        // intent with AUTOPLAY false.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case CANCEL_CACHE:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            // Both entries do the same: playTrack starts the row at once.
            case PLAY_ITEM_NOW:
            case PLAY_ITEM_NEXT:
                {
                    playTrack(index);
                    String event = getAnalyticsEventName();
                    String cat = getString(R.string.Audio594642_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio594642");
                }
                break;
            case PAUSE_ITEM:
                if (audioService != null && playlist != null) {
                    boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (same && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case STOP_ITEM:
                if (audioService != null && playlist != null) {
                    boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (same && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case REWIND_ITEM:
                if (audioService != null && playlist != null) {
                    boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean changed = false;
                    // For the service's current row the playback is sought to 0 and the stored
                    // progress reset; for other rows only the stored progress is reset, which
                    // needs the cache service. The rows are redrawn only if something changed.
                    if (same && playlist.isCurrentIndex(index)) {
                        // we are playing this file, so fix this first, then update the database
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            // update the database with this track's progress
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
        // Returning from the write-settings screen: if access is now granted and an action is
        // pending, the storage step continues; otherwise the pending action is dropped.
        case 50:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemId);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Each sound type is set only if the first result is a grant, using the row remembered in
        // pendingItemId. Pending state is cleared after every result, also for codes passed on to
        // the superclass.
        switch (requestCode) {
        //
        //  we already know the write setting permission has been granted,
        //  so all we need to do is set things in motion
        //
        case MY_PERMISSIONS_REQUEST_WRITE_STORAGE_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case MY_PERMISSIONS_REQUEST_WRITE_STORAGE_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case MY_PERMISSIONS_REQUEST_WRITE_STORAGE_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }
    
}
