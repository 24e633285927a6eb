/*
 * Runs playlist work requested by intents on the IntentService worker thread: it loads a saved
 * playlist file, expands the current playlist from four string-array resources, and saves a
 * playlist to a file. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static query helpers can read progress from any context. Each outcome
 * is announced by a LocalBroadcastManager broadcast, and error broadcasts carry the status name.
 * The loaded or expanded playlist is kept in a static field that EXPAND and SAVE read, so LOAD or
 * setCurrentPlaylist must come first. A CANCEL intent is caught in onStartCommand on the main
 * thread, which flags the running loader and expander.
 */
package com.mivorio.dev897117.app1034306;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate
 * handler thread and reports the results through local broadcasts.
 */
public class Audio594655_PlaylistManager extends IntentService {
    /**
     * Prefix for Intent actions
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev897117.app1034306.Audio594655.PlaylistManager.action.";

    /**
     * Special actions
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Prefix for extras
     */
    public static final String EXTRA_PREFIX = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.";

    /**
     * Extras for various actions
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Long extra read by LOAD; zero or a negative value turns off the age check in loadPlaylist,
     * and when the extra is absent the one-day default applies.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Has no effect when the filename extra is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Default max age of a saved playlist for it to be considered for use without
     * expanding
     */
    public static final int DEFAULT_MAX_AGE_MILLISECS = (24 * 60 * 60 * 1000);

    /**
     * Broadcast actions
     */
    public static final String BROADCAST_PREFIX = "com.mivorio.dev897117.app1034306.Audio594655.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Broadcast extras share the intent-extra prefix, which lets broadcasts reuse EXTRA_FILENAME.
     */
    public static final String BROADCAST_EXTRA_PREFIX = EXTRA_PREFIX;

    /**
     * Extras sent with broadcast actions
     */
    public static final String BROADCAST_EXTRA_PLAYLIST_ID = BROADCAST_EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String BROADCAST_EXTRA_STATUS = BROADCAST_EXTRA_PREFIX + "STATUS";

    /**
     * Preferences used by the playlist manager
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev897117.app1034306.Audio594655.PlaylistManager";
    /**
     * Key under which setStatus stores the enum name and from which readStatus reads it back.
     */
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Current status of the playlist manager
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The current playlist
     */
    private static Playlist currentPlaylist;

    /**
     * Obtained in onCreate; every broadcast helper dereferences it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save, and read from onStartCommand and onDestroy to cancel
     * it; because a save reuses this field, onDestroy checks the status before touching it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio594655_PlaylistManager() {
        super("Audio594655_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which makes loadPlaylist skip the staleness check
     * and accept a saved file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio594655_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is missing, unreadable, stale, cancelled or failed. In the
     * cancelled case the status is left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }

        // Try to load and return the playlist if loaded successfully
        try {
            // Time is taken before load runs, so time spent loading is not counted toward the
            // playlist's age.
            long currentTimeMillis = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancelled load returns null and leaves the status at LOADING, set by
            // onHandleIntent; only a failure records ERROR_LOADING.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // Example: with the default limit of 86,400,000 ms, a file stamped 90,000,000 ms
            // before the check is older than the limit and marked STALE. A timestamp later than
            // now gives a negative age, which is also treated as stale.
            long playlistAgeMillis = currentTimeMillis - playlistLoader.timestamp;

            // Check the age of the loaded playlist if maxAgeMillis
            // is > 0
            if (maxAgeMillis > 0) {
                // If the age is less than 0 or more than maxAgeMillis
                // consider it stale
                if ((playlistAgeMillis < 0) || (playlistAgeMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }

            // The playlist body is read only after the age check passes, and AudioService learns
            // of it before onHandleIntent sends the LOADED broadcast.
            Playlist playlist = playlistLoader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            // Set status and fall through to return null
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            // Set status and fall through to return null
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;

    }

    /**
     * Static so code outside the service can query progress; it falls back to UNKNOWN when nothing
     * is stored. The stored string must be a PlaylistStatus name, because valueOf throws
     * IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences =
                context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREFERENCE_STATUS)) {
            String statusString = preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
            ret = PlaylistStatus.valueOf(statusString);
        }

        return ret;
    }

    public static String getPrefix() {
        return "com.mivorio.dev897117.app1034306.Audio594655.PlaylistManager.";
    }

    /**
     * Static state outlives each service instance; EXPAND and SAVE read it, and successful LOAD
     * and EXPAND requests replace it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio594655_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Uses the persisted status rather than the instance field, so it answers without a running
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING counts here as well as in isLoadingOrExpanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }



    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING before touching the
     * loader. On success it sends PLAYLIST_SAVED, and on IOException it sends an error broadcast
     * carrying ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Save the playlist
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            // The status stays SAVING during the write, and onDestroy relies on that to leave this
            // loader unmarked.
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            // Set status and fall through
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the preference in step; broadcastError reads the field, so setStatus
     * must be called before it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFERENCE_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        // Notify listeners playlist was saved
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit() writes synchronously on the worker thread, so a readStatus call made after this
     * returns sees the new value.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences =
                getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so the caller's preceding setStatus decides which error
     * receivers see; the filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast error
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader whose status is SAVING is not marked cancelled; otherwise a running or pending
        // loader is marked cancelled, and any running or pending expander is cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD records LOADING, checks the filename, loads, and then reports LOADED,
            // NOT_LOADED or a cancellation error.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // getLongExtra widens the int default to a long, giving 86,400,000 ms when the
                // extra is absent.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Try to load the playlist
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Stop here if the service, the loader or the expander has been cancelled
                if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                        ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // Reached even when loadPlaylist returned a playlist; that playlist is
                    // dropped, and its FRESH status has been overwritten by CANCELLED_LOADING.
                    broadcastError(filename, null);
                    return;
                }

                // Announce the playlist if it was loaded successfully
                if (playlist != null) {
                    if (playlist != null) {
                        // Notify listeners playlist was loaded
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the shared current playlist that EXPAND and
                        // SAVE work on.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                }

                // Tell listeners the playlist could not be loaded
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Tells receivers why loading failed: STALE, NOT_FOUND or ERROR_LOADING. If the
                // loader was cancelled without an exception, the status is still LOADING.
                broadcast.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND needs a current playlist; it rebuilds that playlist from resource arrays
                // while keeping its ID, title, description, image URL, author and link.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist savedPlaylist = currentPlaylist;
                String savedPlaylistId = null;

                if (savedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    savedPlaylistId = savedPlaylist.id;
                }

                // Each ID defaults to 0 when missing, and all four must name string-array
                // resources for getStringArray to succeed.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a null filename with the flag set still tries a
                // save, which savePlaylist then reports as ERROR_SAVING.
                final boolean saveAfterExpanding =
                        (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Expand playlist
                if (cancelled) {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, savedPlaylist.id);
                    return;
                } else if (savedPlaylist != null) {
                    // Not cancelled
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(savedPlaylist.id, savedPlaylist.title);
	                    if (playlistExpander != null) {
		                    // The four arrays are passed to expand in this order: files, titles,
		                    // descriptions, track types.
		                    String[] files = resources.getStringArray(filesResId);
		                    String[] titles = resources.getStringArray(titlesResId);
		                    String[] descriptions = resources.getStringArray(descriptionsResId);
		                    String[] trackTypes = resources.getStringArray(trackTypesResId);
		                    playlistExpander.description = savedPlaylist.description;
		                    playlistExpander.imageUrl = savedPlaylist.imageUrl;
		                    playlistExpander.author = savedPlaylist.author;
		                    playlistExpander.link = savedPlaylist.link;
		                    playlist =
					                    playlistExpander.expand(files, titles, descriptions, trackTypes).build();

	                    }
                    }
                }

                // A cancellation noticed after expand takes priority over a built playlist, which
                // is then discarded without replacing currentPlaylist.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, savedPlaylistId);
                    return;
                } else if (playlist != null) {
                    // Handle expanded playlist
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion, and then
                    // currentPlaylist is replaced by the expanded one.
                    AudioService.onPlaylistExpanded(savedPlaylist);
                    if (playlist != null) {
                        // Notify listeners playlist was expanded
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving runs on this same worker thread after the EXPANDED broadcast, so
                    // listeners see EXPANDED before SAVED or a save error.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, savedPlaylistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whichever playlist is current; when none has been loaded or
                // expanded, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a load or expansion in progress
        // on the worker thread can be flagged; the CANCEL intent still reaches onHandleIntent,
        // where it does nothing.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
