/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the branch in onHandleIntent from the intent action. Each step records its progress
 * through setStatus, which writes the status both to a volatile field and to private shared
 * preferences. Other components can therefore poll the status through readStatus and the is...
 * helpers without binding to the service. Results go out as local broadcasts whose extras carry
 * the filename, playlist id and status name. The loaded or expanded playlist is kept in a static
 * field, so an expand or save request works on whatever the last successful load or expand left
 * there, and a cancel intent is intercepted in onStartCommand so it can reach a loader or expander
 * that the worker is still running.
 */
package com.mivorio.dev897117.app1034306;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio594640_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
     * onHandleIntent replaces it on the worker thread; it holds the loader of the latest load or
     * save.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last value passed to setStatus; broadcastPlaylistNotLoaded and broadcastError
     * put its name into their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and not reset in the shown code, so later load and expand requests on
     * the same instance report a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; package-private accessors let other
     * classes read or replace it.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The simple class name becomes the name of the IntentService worker thread.
     */
    public Audio594640_PlaylistManager() {
        super(Audio594640_PlaylistManager.class.getSimpleName());
    }

    /**
     * The status is persisted under this preferences file, so readStatus works even while no
     * service instance exists.
     */
    private static final String PREFS_NAME = "com.mivorio.dev897117.app1034306.Audio594640.PlaylistManager";
    private static final String PROP_STATUS = "STATUS";
    private static final String ACTION_LOAD = Audio594640_PlaylistManager.getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = Audio594640_PlaylistManager.getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = Audio594640_PlaylistManager.getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = Audio594640_PlaylistManager.getPrefix() + "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String BROADCAST_PLAYLIST_LOADED = Audio594640_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio594640_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = Audio594640_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = Audio594640_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = Audio594640_PlaylistManager.getPrefix() + "broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without
     * this extra gets the 24-hour default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent newIntent = new Intent(ACTION_LOAD, null, context, Audio594640_PlaylistManager.class);
        newIntent.putExtra(EXTRA_FILENAME, filename);
        newIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return newIntent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; saveStatus stores status.name(), which
     * valueOf turns back into the enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PROP_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PROP_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Reads the persisted status, so the answer reflects the most recent setStatus call, even one
     * made by a run that has already finished.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The field is updated before the preferences, so broadcasts, which read the field, and
     * pollers, which read the preferences, see the same value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PROP_STATUS, status);
    }

    private void saveStatus(String propertyName, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(propertyName, status.name());
                // commit writes synchronously before returning, so readStatus in another component
                // sees the new value as soon as this call ends.
                editor.commit();
            }
        }
    }

    /**
     * Every ACTION_ and BROADCAST_ name is built by appending to this prefix.
     */
    public static String getPrefix() {
        return "com.mivorio.dev897117.app1034306.Audio594640.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Receivers must register with this same LocalBroadcastManager to get the results, since
        // the broadcasts never leave the app process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed. The
     * service should clean up any resources it holds (threads, registered receivers, etc) at this
     * point. Upon return, there will be no more calls in to this Service object and it is
     * effectively dead. Do not call this method directly.
     */
    @Override
    public void onDestroy() {
        // TODO: onDestroy(): If currently saving playlist, wait til finished?
        if (status != PlaylistStatus.SAVING) {
            // During a save playlistLoader holds the saving loader, so it is not marked cancelled
            // while the status is SAVING.
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled regardless of the current status.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time, so load, expand and save never overlap within this
        // service; cancel intents also reach here after onStartCommand and fall into the empty
        // CANCEL branch.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always puts 0, which disables the age check, so the default
                // applies only to intents built elsewhere.
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); // default is 24 hours
                // A null or empty filename skips loading and reports ERROR_LOADING with whatever
                // filename was given.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);

                    // The load was cancelled while it was running, so report the cancellation
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // On null, the NOT_LOADED broadcast carries whatever status loadPlaylist left:
                    // STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a cancelled open.
                    if (playlist != null) {
                        // Published before the broadcast so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        setCurrentPlaylist(playlist);
                        broadcastPlaylistLoaded(filename, playlist);
                    } else
                        broadcastPlaylistNotLoaded(filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();

                // Expanding needs a playlist left by an earlier load or expand; without one the
                // error broadcast carries neither filename nor id.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The four string arrays are looked up by these resource ids; an absent extra
                // becomes 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final String playlistId;
                // A null filename passes the empty-string test, so saving can still be requested,
                // and savePlaylist then rejects the null name with ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                // Captured before expanding so the cancel and error broadcasts below can name the
                // source playlist.
                playlistId = playlist.id;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    final Resources resources = getResources();
                    if (playlist != null && resources != null) {
                        // A fresh expander per request takes the source id and title; the
                        // remaining metadata is copied onto it before expand and build produce the
                        // new playlist.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copy the playlist's attributes into the expander
                            playlistExpander.author = playlist.author;
                            playlistExpander.link = playlist.link;
                            playlistExpander.description = playlist.description;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel delivered through onStartCommand during expand overrides the result,
                // which is then dropped.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // AudioService is passed the source playlist, while the expanded one becomes
                    // the current playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    // A new playlist has been expanded, tell AudioService about it
                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                    }

                    // The save runs in this same call after EXPANDED has been broadcast, so the
                    // status moves on to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and turns a null current playlist or filename
                // into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent is delivered, ahead of the worker queue,
        // so the cancel reaches a loader or expander that onHandleIntent is busy with.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }

        // The super call still queues the cancel intent, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the open is cancelled or fails, the file is stale, it is not found, or an
     * IOException occurs. Every case except cancel sets its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load, so fileAge is measured from the start of the
                // load.
                long lastRefreshed = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load returns with no status change and leaves LOADING; the caller's
                // cancel check then replaces it.
                if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                    return playlist;
                // Example: with the 24-hour default of 86,400,000 ms, a file stamped 90,000,000 ms
                // before the load started is STALE, a timestamp in the future gives a negative age
                // and is STALE too, and a maxAgeInMillis of 0 or less skips the check.
                final long fileAge = lastRefreshed - playlistLoader.timestamp;
                if (maxAgeInMillis > 0 && (fileAge < 0 || fileAge > maxAgeInMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // The playlist is read only after the age check passes, and AudioService is told
                // only after the status is FRESH.
                playlist = playlistLoader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Every path ends with either a SAVED broadcast or ERROR_SAVING plus an error broadcast; the
     * saving loader goes into playlistLoader, where onDestroy and onStartCommand can see it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning skips the error reporting below; an IOException falls through to
                    // it.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio594640_PlaylistManager.currentPlaylist = playlist;
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        // Every broadcast here adds CATEGORY_DEFAULT, so a receiver's IntentFilter that lists
        // categories must include it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id); // playlistID
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id); // expandedPlaylistId
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells the receiver why no playlist came back: STALE, NOT_FOUND,
        // ERROR_LOADING or LOADING.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells which operation failed or was cancelled; filename and playlist id
        // are added only when known.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
