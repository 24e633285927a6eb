/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. The
 * current playlist is kept in a static field that all instances and the static helpers share. A
 * LOAD that succeeds sets that field, EXPAND rebuilds it from four string-array resources, and
 * SAVE writes it to a file, so EXPAND and SAVE rely on an earlier LOAD or setCurrentPlaylist call.
 * Each step records its status both in memory and in private SharedPreferences, where other
 * components can check it through readStatus and the is* helpers. Each outcome is sent as a local
 * broadcast, and CANCEL is handled in onStartCommand so it can interrupt work that is already
 * running.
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

public class Audio594671_PlaylistManager extends IntentService {

    /**
     * Actions that onHandleIntent switches on. ACTION_CANCEL does its work in onStartCommand, and
     * its branch in onHandleIntent does nothing.
     */
    public static final String ACTION_LOAD ="com.mivorio.dev897117.app1034306.Audio594671.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND ="com.mivorio.dev897117.app1034306.Audio594671.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE ="com.mivorio.dev897117.app1034306.Audio594671.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL ="com.mivorio.dev897117.app1034306.Audio594671.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager, so only receivers registered with the
     * local manager in this process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev897117.app1034306.Audio594671.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1034306.Audio594671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1034306.Audio594671.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev897117.app1034306.Audio594671.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev897117.app1034306.Audio594671.PlaylistManager.broadcast.ERROR";

    /**
     * Intent extra keys. The four *_RES_ID extras name parallel string-array resources that EXPAND
     * reads.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    //Preference Keys
    private static final String PREF_KEY = "com.mivorio.dev897117.app1034306.Audio594671.PlaylistManager";
    /**
     * Key in the PREF_KEY preferences file that holds a PlaylistStatus constant name. putStatus
     * writes it and readStatus reads it.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so that the static accessors and later service instances see the same playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. Both threads read and change these fields.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent. The load and expand branches check it after their work and drop
     * any result.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set. broadcastError and the not-loaded broadcast read it
     * for the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which runs before any intent is handled. Every broadcast helper needs
     * it.
     */
    private LocalBroadcastManager broadcastManager;


    public Audio594671_PlaylistManager() {
        super("Audio594671_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age. An intent without this
     * extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio594671_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the file is missing, stale, unreadable, cancelled or failed. A cancelled
     * load sets no status here, so it stays LOADING. Example: with a max age of 86400000
     * and a save 90000000 ms old, the status becomes STALE. A negative age (timestamp in the
     * future) is also STALE when max age is positive.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field rather than a local so that a CANCEL arriving mid-load can mark this
        // loader cancelled.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            long now = 0;
            long loaded = 0;
            long age = 0;

            try {
                // Age is measured from the start of the load, so time spent loading does not count
                // against maxAgeMillis.
                now = System.currentTimeMillis();
                loader.load(this, filename);

                if(!loader.isCancelled() && !loader.hasFailed()) {
                    loaded = loader.timestamp;
                    age = now - loaded;

                    // A non-positive max age accepts a saved playlist of any age
                    if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        // The playlist is only read after the saved timestamp passes the freshness
                        // check, so a STALE file is never parsed into a Playlist.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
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
     * Lets any component with a Context read the persisted status without binding to the service.
     * If the key is absent it returns UNKNOWN. A stored string that is not a PlaylistStatus
     * constant name makes Enum.valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper fileWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = fileWrapper.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);

        if(prefs != null && prefs.contains(PREF_STATUS)) {
            status = Enum.valueOf(PlaylistStatus.class, prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Returns PREF_KEY followed by a dot, for example the preferences-file name plus ".".
     */
    public static String getPrefix() {
        return (PREF_KEY + ".");
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename gives ERROR_SAVING and an error
     * broadcast that carries the filename only when it is non-null. Otherwise the loader field is
     * replaced by one wrapping the playlist, so a later CANCEL targets this saving loader.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if(playlist == null || filename == null || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);

        if(loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set before persisting, so a broadcast built right after this call carries the
     * new status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so once setStatus returns, readStatus from another thread or
     * component already sees the new value.
     */
    private void putStatus(final String key, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);

        if(prefs != null ) {
            android.content.SharedPreferences.Editor editor = prefs.edit();

            if(editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers must call setStatus before this method or
     * the broadcast reports the previous status.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each of these helpers reads the persisted status rather than the instance field, so they
     * work from outside the service.
     */
    static boolean isExpanding(final ContextWrapper fileWrapper) {
        return (readStatus(fileWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper fileWrapper) {
        final PlaylistStatus status = readStatus(fileWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper fileWrapper) {
        final PlaylistStatus status = readStatus(fileWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while the status is SAVING, so a save that is still
        // running when the service is destroyed is not flagged as cancelled.
        if(status != PlaylistStatus.SAVING && (loader != null && (loader.isPending() || loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService delivers queued intents here one at a time, so a LOAD, EXPAND and SAVE
        // never overlap within one service.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set first so that isLoadingOrExpanding reports true while the file is still
                // being read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day in milliseconds is used when the intent carries no max-age extra.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                final Playlist playlist = ((filename != null && !"".equals(filename)) ? loadPlaylist(filename, maxAgeMillis) : null);

                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled() )) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if(playlist != null) {
                    if(playlist != null) {
                        Intent doneIntent = new Intent();
                        doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is the only place a LOAD sets the shared playlist, and it happens
                        // before the broadcast so receivers can call getCurrentPlaylist.
                        currentPlaylist = playlist;
                        doneIntent.putExtra(EXTRA_FILENAME, filename);
                        doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(doneIntent);
                    }
                } else {
                    // The status extra carries the reason: NOT_FOUND, STALE, ERROR_LOADING, or
                    // LOADING when the loader was cancelled silently.
                    Intent doneIntent = new Intent();
                    doneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    doneIntent.putExtra(EXTRA_STATUS, status.name());
                    doneIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(doneIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so a concurrent setCurrentPlaylist cannot change which
                // playlist this expansion uses.
                final Playlist playlist = currentPlaylist;

                if(playlist != null) {
                    final String playlistId = playlist.id;
                    // A missing extra gives 0, which is not a valid resource id, so getStringArray
                    // below throws Resources.NotFoundException. Callers must pass all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the save. A null filename passes this test and
                    // later makes savePlaylist report ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expanded = null;

                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if(playlist != null) {
                            Resources resources = getResources();

                            if(resources != null) {
                                // Kept in the field so onStartCommand or onDestroy can cancel it
                                // while expand is running.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                                if(expander != null) {
                                    final String fileUrls[] = resources.getStringArray(filesResId);
                                    final String titles[] = resources.getStringArray(titlesResId);
                                    final String descriptions[] = resources.getStringArray(descriptionsResId);
                                    final String trackTypes[] = resources.getStringArray(trackTypesResId);

                                    // Metadata is copied from the current playlist, so the
                                    // expanded playlist keeps its description, image, author and
                                    // link and changes only its tracks.
                                    expander.description = playlist.description;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.author = playlist.author;
                                    expander.link = playlist.link;

                                    expanded = expander.expand(fileUrls, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation takes priority over a built result, so a cancelled expansion
                    // never replaces currentPlaylist.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if(expanded != null) {
                            Intent doneIntent = new Intent();
                            doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast,
                            // so receivers and a following SAVE see the expanded tracks.
                            currentPlaylist = expanded;
                            doneIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                            broadcastManager.sendBroadcast(doneIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so listeners get EXPANDED
                        // first and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else { // Playlist == null
                    // Reached when EXPAND arrives before any playlist has been loaded or set.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist handles a null playlist or filename by reporting ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL can act while
     * onHandleIntent is still busy with earlier work.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(expander != null) {
                expander.cancel();
            }

            // stopSelf with no start id stops the service even if other intents are still queued,
            // and onDestroy then cancels the loader and expander again.
            stopSelf();
        }

        // The superclass still queues the CANCEL intent, which reaches the empty branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
