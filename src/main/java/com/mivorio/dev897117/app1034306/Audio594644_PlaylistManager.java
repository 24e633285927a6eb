/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * recording each step's PlaylistStatus in SharedPreferences and reporting results as local
 * broadcasts. A load reads a playlist through PlaylistLoader, keeps it only if its timestamp fits
 * the allowed age, and stores it as the static current playlist. An expand takes that current
 * playlist, builds a larger one from four string-array resources through PlaylistExpander, and may
 * then save it; a save writes the current playlist to a file. CANCEL intents are caught in
 * onStartCommand, which marks the active loader and expander cancelled so the worker reports a
 * CANCELLED_* status. Other components check progress through the static status helpers, which
 * read the persisted value rather than the instance field.
 */
package com.mivorio.dev897117.app1034306;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev897117.app1034306.Playlist.PlaylistExpander;
import com.mivorio.dev897117.app1034306.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio594644_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev897117.app1034306.Audio594644.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev897117.app1034306.Audio594644.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev897117.app1034306.Audio594644.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev897117.app1034306.Audio594644.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Age limit for accepting a loaded playlist; 0 or a negative value accepts any age (see
     * loadPlaylist).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them;
     * each carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev897117.app1034306.Audio594644.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1034306.Audio594644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1034306.Audio594644.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev897117.app1034306.Audio594644.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev897117.app1034306.Audio594644.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";

    /**
     * SharedPreferences file holding the last status under PREFS_STATUS_KEY; getPrefix returns
     * this name plus a dot.
     */
    private static final String PREFS_NAME = "com.mivorio.dev897117.app1034306.Audio594644.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Written on the worker thread in onHandleIntent and read on the main thread in onDestroy and
     * onStartCommand, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and checked during LOAD and EXPAND; this class never sets it back to
     * false, so once set, every later load or expand in the same service instance reports
     * cancellation.
     */
    private volatile boolean cancelRequested;
    /**
     * Holds whichever loader ran last: loadPlaylist and savePlaylist both replace it, so during a
     * save it refers to the saving loader.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared across instances and callers; set by the loaded and expanded broadcasts and by
     * setCurrentPlaylist, and read as the input for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    public Audio594644_PlaylistManager() {
        super("Audio594644_PlaylistManager");
    }

    /**
     * Builds a LOAD request with max age 0L, so the loaded playlist is accepted however old its
     * timestamp is; without this extra onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio594644_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread when the service stops; while SAVING, the loader field is the one
     * savePlaylist created, so it is left alone to let the write finish, and only loads and
     * expands are stopped.
     */
    @Override
    public void onDestroy() {
        // Unless we're in the middle of saving the playlist, try to stop
        // loading the playlist.
        if (status != PlaylistStatus.SAVING && loader != null) {
            // Try to stop the playlist loader.
            if (loader.isPending() || loader.isRunning()) {
                // This only sets the loader's state; the worker checks loader.isCancelled() after
                // load() returns and then reports CANCELLED_LOADING.
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Try to stop the playlist expander.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles one queued request on the worker thread: each LOAD, EXPAND or SAVE path sets a
     * status first and ends with one broadcast, or two when an expand is followed by a save; any
     * other action, including CANCEL, does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (1000 * 60 * 60 * 24 = 86,400,000 ms) when the extra is
                // missing; createLoadIntent always supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Checked after loading so that a CANCEL received mid-load wins over the
                    // result, even when a playlist was read.
                    if (cancelRequested
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        broadcastPlaylistLoaded(filename, loadedPlaylist);
                    } else {
                        // Reached for stale, not-found or failed loads; the receiver reads the
                        // reason from EXTRA_STATUS.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // A null or empty filename skips loading entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Local copy of the shared static so the rest of the expand works on one playlist
                // even if setCurrentPlaylist is called meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs SAVE_AFTER_EXPANDING set to true and a filename other than "";
                    // a missing (null) filename passes this test, but savePlaylist then rejects it
                    // with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.link = playlist.link;
                                // The four resource arrays are passed in the order files, titles,
                                // descriptions, track types, and build() produces a new Playlist
                                // carrying the header fields copied above.
                                expandedPlaylist = expander.expand(resources.getStringArray(filesResId),
                                        resources.getStringArray(titlesResId),
                                        resources.getStringArray(descriptionsResId),
                                        resources.getStringArray(trackTypesResId))
                                        .build();
                            }
                        }
                    }

                    // A cancel from onStartCommand or onDestroy during expand() takes priority
                    // over any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // On success, broadcastPlaylistExpanded makes the expanded playlist the
                    // current one before any save; the save itself uses expandedPlaylist directly.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static currentPlaylist holds; a null playlist or filename
                // ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Runs on the main thread before the intent joins the IntentService queue, so CANCEL reaches
     * work that is already running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL is still queued by the superclass, but onHandleIntent has no branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the read playlist only when loading succeeded and its age fits maxAge, otherwise
     * null; the status then tells why: STALE, NOT_FOUND or ERROR_LOADING, or it stays LOADING when
     * cancelled so the caller can set CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        // Load playlist.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load() so the age is measured from when loading started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    // Loading was cancelled or failed, don't attempt to expand.
                    return null;
                }
                // Example: maxAge 3,600,000 and a timestamp two hours old give diff 7,200,000, so
                // the playlist is STALE and never read; a future timestamp gives a negative diff
                // and is also STALE unless maxAge <= 0.
                long diff = now - loader.timestamp;
                if (maxAge <= 0 || (diff >= 0 && diff <= maxAge)) {
                    result = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes through a new PlaylistLoader wrapping the playlist, replacing the loader field so
     * onDestroy and CANCEL act on the saver. It sends exactly one broadcast: SAVED on success, or
     * ERROR with ERROR_SAVING for invalid input or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean canSave = playlist != null && filename != null && !"".equals(filename);
        if (canSave) {
            setStatus(PlaylistStatus.SAVING);

            // Save the playlist to disk.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    canSave = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    canSave = false;
                }
            }
        }
        if (!canSave) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets currentPlaylist before sending so receivers calling getCurrentPlaylist get the new
     * playlist; only its id travels in the intent.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Same order as above: the loaded playlist becomes current before receivers hear about it.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status name so receivers can tell cancellation from failure; filename
     * and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the persisted status, so it works from any component and still answers after the
     * service has ended; returns UNKNOWN if nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS_KEY)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Updates both the field used in broadcasts and the persisted copy read by readStatus;
     * commit() writes synchronously on the calling thread, so the status is stored before the next
     * step runs.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        putStatus(PREFS_STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper c) {
        return (readStatus(c) == PlaylistStatus.EXPANDING);
    }
}
