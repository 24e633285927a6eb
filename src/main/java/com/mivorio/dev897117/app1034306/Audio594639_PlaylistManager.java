/*
 * Runs playlist loading, expansion and saving one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts whose actions start with the broadcast
 * prefix. LOAD reads a named file through a PlaylistLoader and rejects it when it is older than
 * the max age. EXPAND builds a full playlist from the shared playlist plus four string-array
 * resources, and SAVE writes the shared playlist to a file. The static shared playlist links these
 * steps: loaded and expanded playlists are stored there before their broadcast, and EXPAND and
 * SAVE read from it, so a load or setCurrentPlaylist must come first. Each status change is also
 * persisted to private shared preferences, so readStatus and its wrappers can report progress to
 * other components.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio594639_PlaylistManager extends IntentService {
    /**
     * Static so it outlives the service instance. Set by the loaded and expanded broadcasts and by
     * setCurrentPlaylist; EXPAND and SAVE take their input from it.
     */
    private static Playlist sharedPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent sets it on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Preferences file that holds the persisted status under the key STATUS; setStatus writes it
     * and the static readStatus reads it, so no service instance is needed to query progress.
     */
    private static final String PREFS_NAME = "com.mivorio.dev897117.app1034306.Audio594639.PlaylistManager";
    private static final String ACTION_PREFIX = "com.mivorio.dev897117.app1034306.Audio594639.PlaylistManager.";
    private static final String BROADCAST = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Extra keys are built from this prefix, not from ACTION_PREFIX, so senders and receivers must
     * use this exact string.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.";
    /**
     * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms, used when a LOAD intent carries no max-age
     * extra.
     */
    private static final long MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile for the same cross-thread reason as expander; it holds either a loading or a saving
     * loader, whichever ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status; error and not-loaded broadcasts send its name, and
     * onDestroy checks it so a save in progress is left to finish.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand; onHandleIntent checks it after a load and before
     * an expansion starts.
     */
    private volatile boolean cancelled = false;

    public Audio594639_PlaylistManager() {
        super("Audio594639_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is not cancelled, so a running save completes; a loader still
        // loading is marked CANCELLED through its state field.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Max age 0 makes loadPlaylist accept the file whatever its timestamp; to get the one-day
     * check, a caller must send an intent without this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio594639_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Example: with no extra, a file timestamped 25 hours ago gives age 90,000,000 >
                // 86,400,000 and ends as STALE.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns, so a cancel that arrived
                    // mid-load yields CANCELLED_LOADING and an error broadcast instead of a loaded
                    // or not-loaded one.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // The status extra carries the reason set by loadPlaylist: STALE,
                        // NOT_FOUND, ERROR_LOADING, or still LOADING when open cancelled.
                        Intent feedback = new Intent();
                        feedback.setAction(BROADCAST + "PLAYLIST_NOT_LOADED");
                        feedback.addCategory(Intent.CATEGORY_DEFAULT);
                        feedback.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                        feedback.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                        localBroadcastManager.sendBroadcast(feedback);
                    }
                } else {
                    // A null or empty filename fails at once without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once so the whole branch works on one playlist even if
                // setCurrentPlaylist replaces it meanwhile.
                Playlist rawPlaylist = sharedPlaylist;
                if (rawPlaylist != null) {
                    String id = rawPlaylist.id;
                    // Each resource id defaults to 0 when absent, and getStringArray throws for an
                    // id it cannot resolve, so callers must pass all four.
                    int fileFlagsId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // An empty filename disables saving; a null one does not, and savePlaylist
                    // then reports ERROR_SAVING with an error broadcast.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rawPlaylist.id);
                        return;
                    } else if (rawPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expand runs so a CANCEL handled on the
                            // main thread can reach it.
                            expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(fileFlagsId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                expander.description = rawPlaylist.description;
                                expander.imageUrl = rawPlaylist.imageUrl;
                                expander.author = rawPlaylist.author;
                                expander.link = rawPlaylist.link;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand is caught here; the id read from the raw playlist
                    // goes into the error broadcast.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the raw playlist, while receivers of the expanded
                        // broadcast read the built one through sharedPlaylist.
                        AudioService.onPlaylistExpanded(rawPlaylist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            // Saving runs in this same worker pass, so its saved or error
                            // broadcast follows the expanded one.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE has no playlist extra; it saves whatever sharedPlaylist holds, and a null
                // there gives ERROR_SAVING.
                Playlist playlist = sharedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so it can reach
            // a load or expansion already running on the worker; the CANCEL intent is still passed
            // to super and later reaches onHandleIntent, which does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio594639_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, so they work from any context without binding to
     * the service.
     */
    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the playlist only when the load succeeded, was not cancelled and is fresh enough;
     * otherwise it returns null with the reason in status, except that a cancel leaves status at
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the load's own duration does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(Audio594639_PlaylistManager.this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // A timestamp later than now gives a negative age, which counts as stale whenever
                // a max age applies.
                long age = now - loader.timestamp;
                // A max age of zero or less accepts a playlist of any age.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // The loaded data becomes a Playlist only after the age check passes.
                playlist = loader.read(this);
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
     * Fails with ERROR_SAVING and an error broadcast on a null playlist or a null or empty
     * filename; otherwise it writes through a new loader and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field now holds a saving loader; with status SAVING, onDestroy leaves it
        // running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(Audio594639_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent feedback = new Intent();
            feedback.setAction(BROADCAST + "PLAYLIST_LOADED");
            feedback.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so receivers that call getCurrentPlaylist get this playlist.
            sharedPlaylist = playlist;
            feedback.putExtra(EXTRA_PREFIX + "FILENAME", filename);
            feedback.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
            localBroadcastManager.sendBroadcast(feedback);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent feedback = new Intent();
            feedback.setAction(BROADCAST + "PLAYLIST_EXPANDED");
            feedback.addCategory(Intent.CATEGORY_DEFAULT);
            // As with the loaded broadcast, the shared playlist is updated before sending so
            // receivers read the expanded playlist.
            sharedPlaylist = playlist;
            feedback.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
            localBroadcastManager.sendBroadcast(feedback);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent feedback = new Intent();
        feedback.setAction(BROADCAST + "PLAYLIST_SAVED");
        feedback.addCategory(Intent.CATEGORY_DEFAULT);
        feedback.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        localBroadcastManager.sendBroadcast(feedback);
    }

    /**
     * Sends the current status name so receivers learn which step failed; filename and id are
     * added only when non-null, so receivers must allow either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent feedback = new Intent();
        feedback.setAction(BROADCAST + "ERROR");
        feedback.addCategory(Intent.CATEGORY_DEFAULT);
        feedback.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null) {
            feedback.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null) {
            feedback.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(feedback);
    }

    /**
     * Every status change goes through here so the field and the stored copy stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences patterns = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (patterns != null) {
            SharedPreferences.Editor editor = patterns.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call from
                // another component sees the new value at once.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name must match a PlaylistStatus
     * constant, since valueOf throws for any other.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences patterns = ctxWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (patterns != null && patterns.contains("STATUS")) {
            String name = patterns.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }
}
