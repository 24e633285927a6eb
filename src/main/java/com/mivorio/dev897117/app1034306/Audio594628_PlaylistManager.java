/*
 * Runs playlist load, expand and save requests one at a time, in arrival order, on the single
 * worker thread of an IntentService, and reports each outcome through local broadcasts. Loading
 * puts its result into the static currentPlaylist. Expanding reads that playlist and replaces it
 * with the expanded one, and saving writes whatever it holds, so a load or setCurrentPlaylist must
 * come first. Every step records a PlaylistStatus in a volatile field and in shared preferences,
 * so readStatus and the is... helpers can check progress from other components. A cancel intent is
 * caught in onStartCommand on the main thread, which flags the running loader or expander before
 * the intent reaches the queue.
 */
package com.mivorio.dev897117.app1034306;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Provides background processing to load, expand and save playlists
 * <p>
 * It only handles one request at a time. The playlist to expand or save must be set using
 * {@link #setCurrentPlaylist(com.mivorio.dev897117.app1034306.Playlist)}
 * </p>
 */
public class Audio594628_PlaylistManager extends IntentService {

    public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev897117.app1034306.Audio594628.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev897117.app1034306.Audio594628.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev897117.app1034306.Audio594628.PlaylistManager.action.SAVE";

    /**
     * Extra keys read from request intents; when absent, the resource-id extras default to 0 and
     * the max age defaults to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";

    /**
     * Public through getPrefix so other classes can build keys in the same namespace.
     */
    private static final String PREFS_KEY_PREFIX = "com.mivorio.dev897117.app1034306.Audio594628.PlaylistManager.";

    private static final String PREFS_NAME = "com.mivorio.dev897117.app1034306.Audio594628.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    /**
     * Actions of the outcome broadcasts, sent through LocalBroadcastManager, so only receivers in
     * this app's process get them.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1034306.Audio594628.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev897117.app1034306.Audio594628.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev897117.app1034306.Audio594628.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1034306.Audio594628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_ERROR = "com.mivorio.dev897117.app1034306.Audio594628.PlaylistManager.broadcast.ERROR";

    /**
     * Handled only in onStartCommand, so a cancel acts on the running request instead of waiting
     * behind it in the queue.
     */
    private static final String ACTION_CANCEL_PLAYLIST = "com.mivorio.dev897117.app1034306.Audio594628.PlaylistManager.action.CANCEL";

    /**
     * Shared by all requests and read by other classes through getCurrentPlaylist; expand and save
     * use whatever it holds when their intent is handled.
     */
    private static Playlist currentPlaylist;

    /**
     * Last value passed to setStatus; sendError and the not-loaded broadcast copy it, so the
     * failure status must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set to true by a cancel intent on the main thread and read by the worker thread, hence
     * volatile.
     */
    private volatile boolean cancelled;

    /**
     * The loader and expander of the request in progress, kept so onStartCommand and onDestroy can
     * cancel them from the main thread; savePlaylist also replaces loader with its own.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Created in onCreate, which runs before any intent is handled, so every broadcast helper can
     * use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Returns UNKNOWN when no status is stored; a stored value goes back through valueOf, so it
     * must be a name written by saveStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, 0);
        if(prefs != null) {
            if(prefs.contains(KEY_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }
    static boolean isExpanding(ContextWrapper c) {
        return  Audio594628_PlaylistManager.readStatus(c) == PlaylistStatus.EXPANDING;
    }
    /**
     * Each of these helpers reads the persisted status anew, so two calls can see different values
     * while the worker is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus currentStatus = Audio594628_PlaylistManager.readStatus(c);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus currentStatus = Audio594628_PlaylistManager.readStatus(c);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    public static String getPrefix() {
        return PREFS_KEY_PREFIX;
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness check and load a file of any age; an
     * intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(android.content.Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio594628_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Loads a playlist from a file
     *
     * @param filename The name of the file
     * @param maxAgeMillis The maximum age of the file before it's considered "stale"
     * @return The playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Age is measured from the moment this load started, not from when it finished.
                long now = System.currentTimeMillis();

                // If maxAgeMillis is >0, then check the playlist creation time--if its too old then return null with
                // a STALE status. Otherwise, load the playlist.
                loader.load(this, filename);
                // A cancelled open leaves result null and status unchanged; a failed one sets
                // ERROR_LOADING.
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    // Check when the playlist was published
                    long publishDateMillis = loader.timestamp;
                    long age = now - publishDateMillis;

                    // If difference between file publish date and now is greater than maxAgeMillis, then this playlist
                    // is considered out-of-date (STALE), and won't be loaded.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisted as well, so readStatus callers in other components see the same value.
        saveStatus(KEY_STATUS, status);
    }
    /**
     * commit writes synchronously on the worker thread, so the value is stored before the next
     * step or broadcast.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }
    /**
     * Sends the current status field as EXTRA_STATUS, which is why every caller sets the failure
     * status first; filename and playlist id are added only when not null.
     */
    private void sendError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }
    private void sendPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }
    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING. Otherwise
     * loader is replaced by one wrapping the playlist. Success returns early after SAVED and the
     * saved broadcast, and an IOException falls through to the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {

            // SAVING has to be in place during the write so onDestroy leaves this loader alone.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                    return;
                }
                catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    public Audio594628_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio594628_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Stored before any work, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading because a cancel can arrive from the main thread at
                    // any time; a cancelled request ends as CANCELLED_LOADING with an error
                    // broadcast, whatever status loadPlaylist recorded.
                    if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if(playlist != null) {
                            if(playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before broadcasting, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if
                            // the open was cancelled.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist;
                // Read once, so a setCurrentPlaylist during expansion does not change what is
                // expanded.
                final Playlist playlist = currentPlaylist;

                Playlist result = null;

                if(playlist != null) {
                    String playlistId = playlist.id;

                    // Each of these defaults to 0, which is not a valid resource id, so callers
                    // must supply all four for getStringArray to succeed.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here; a null filename with the flag
                    // set still reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel flagged before this request began ends it at once, without
                    // expanding.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if(expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] types = res.getStringArray(trackTypesResId);

                                    expander.author = playlist.author;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.description = playlist.description;
                                    expander.link = playlist.link;

                                    // expand and build run synchronously on this worker thread; a
                                    // cancel during them shows up through expander.isCancelled
                                    // below.
                                    result = expander.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                        expandedPlaylist = result;
                    }

                    // Checked before the result, so a cancel during expansion is reported as
                    // CANCELLED_EXPANDING even when a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else {
                        if(expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            // Broadcast that the new playlist has been expanded
                            if(expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before broadcasting, so receivers and a following save
                                // see the expanded playlist.
                                currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }

                            // Saving runs within the same request, so the persisted status moves
                            // on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            if(saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither filename nor
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again and does its own checks of playlist and filename.
                savePlaylist(playlist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread, unlike onHandleIntent, so the cancel reaches the loader or
            // expander while the worker is still busy with them.
            if(ACTION_CANCEL_PLAYLIST.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on to super.onStartCommand; onHandleIntent has no
        // branch for its action, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, the loader used by a save is not cancelled, so destroying the
        // service does not cut the write short; otherwise a pending or running loader or expander
        // is marked cancelled.
        if((status != PlaylistStatus.SAVING) && loader != null) {
            if(loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if(expander != null) {
            if(expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }
}
