/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through in-process local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static helpers
 * can check progress from any Context without a service instance. The last loaded or expanded
 * playlist is kept in a static field shared across service instances. Cancel requests arrive on
 * the main thread through onStartCommand, which flags the running loader or expander before the
 * queued cancel intent reaches onHandleIntent.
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

public class Audio594619_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "com.mivorio.dev897117.app1034306.Audio594619.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev897117.app1034306.Audio594619.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev897117.app1034306.Audio594619.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "com.mivorio.dev897117.app1034306.Audio594619.PlaylistManager.action.SAVE";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev897117.app1034306.Audio594619.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1034306.Audio594619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1034306.Audio594619.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev897117.app1034306.Audio594619.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev897117.app1034306.Audio594619.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared by every instance and by static callers. It is replaced by a successful load, a
     * successful expand or setCurrentPlaylist, and it is the source for ACTION_EXPAND and
     * ACTION_SAVE.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Set in onCreate; every broadcast method uses it, so they rely on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread by a cancel request and read on the worker thread; volatile makes the
     * write visible there. Nothing on this instance resets it to false.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last written to preferences; broadcastError and broadcastPlaylistNotLoaded
     * copy it into EXTRA_STATUS.
     */
    private volatile PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

    /**
     * These hold the job in progress so that onStartCommand and onDestroy, on the main thread, can
     * cancel it. Each new job replaces them; nothing clears them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * IntentService uses the name passed here to label its worker thread.
     */
    public Audio594619_PlaylistManager() {
        super(com.mivorio.dev897117.app1034306.Audio594619_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an explicit intent for startService that targets this service. A max age of 0 turns
     * off the staleness check in loadPlaylist. When the extra is absent, onHandleIntent instead
     * defaults to 86400000 ms, which is 24 * 60 * 60 * 1000, or one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            com.mivorio.dev897117.app1034306.Audio594619_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 means no maximum age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, or throws. A failed read
     * without an exception sets ERROR_LOADING; a cancelled one leaves the status as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus newStatus;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load, so the age measures how old the data was when
                // loading began.
                long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long dataAge = nowMillisecs - loader.timestamp;
                    // Staleness is checked before read, so stale data is never read. Example: a
                    // max age of 86400000 and a timestamp 90000000 ms before now give a dataAge of
                    // 90000000, which is over the limit, so the status becomes STALE. A timestamp
                    // after now gives a negative age and is also STALE. A max age of 0 skips the
                    // check.
                    if (maxAgeMillisecs > 0 && (dataAge < 0 || dataAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException fnfe) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(newStatus);
        }

        return playlist;
    }

    /**
     * Reads the status from the same preferences file that writeStatusPref uses, and returns
     * UNKNOWN when nothing has been stored yet. valueOf needs the stored string to be a
     * PlaylistStatus constant name, which holds for values written by writeStatusPref.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
            "com.mivorio.dev897117.app1034306.Audio594619.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result =
                    PlaylistStatus.valueOf(prefs.
                        getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Returns the same text as the preferences file name, followed by a dot.
     */
    static public String getPrefix() {
        return "com.mivorio.dev897117.app1034306.Audio594619.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Rejects a null playlist and a null or empty filename without touching the loader. On success
     * it ends at SAVED with a saved broadcast. On rejection or an IOException it ends at
     * ERROR_SAVING with an error broadcast carrying the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null &&
            !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the save job in loader lets onDestroy see it; onDestroy does not cancel the
            // loader while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            // The status is set before broadcastError because the broadcast copies currentStatus.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the field and persists it on every change, so the in-memory and stored status agree
     * after each call.
     */
    private void setStatus(PlaylistStatus newStatus) {
        currentStatus = newStatus;
        writeStatusPref("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
     * value.
     */
    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
            "com.mivorio.dev897117.app1034306.Audio594619.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is taken from currentStatus, so callers set the failure status first. The
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS,  currentStatus.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() { return loadedPlaylist; }

    /**
     * These helpers read the persisted status, so they report the last recorded state even when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader unless a playlist is being saved.

        if (currentStatus != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, handling one intent at a time in the order they were started.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename check, so status readers see that the
                // request has begun.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default of 86400000 ms applies only when the caller leaves out the
                // extra; createLoadIntent always sets 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked first, even when loadPlaylist returned a playlist,
                    // so a cancelled load never reports success.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // Reached when the filename is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the playlist left by the last load or expand. With none, it
                // fails at once with ERROR_EXPANDING and no playlist id.
                Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null) {
                    String playlistID = sourcePlaylist.id;
                    // Each id must name a string-array resource; the four arrays are passed to
                    // expand together.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so saving then depends only on
                    // the flag. savePlaylist rejects the null name and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist;

                    // If cancelled, make sure playlist is null.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);

                        playlist = null;
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] fileNames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The metadata is copied from the source, so the expanded playlist
                                // carries the same author, description, image and link.
                                expander.author = sourcePlaylist.author;
                                expander.description = sourcePlaylist.description;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.link = sourcePlaylist.link;
                                playlist = expander.expand(fileNames, titles,
                                    descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            // Won't expand the playlist without resources.
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // Cancellation is checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Let AudioService know the playlist was expanded.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        if (playlist != null) {
                            broadcastPlaylistExpanded(playlist);
                        }

                        // The save comes after the expanded broadcast, so receivers hear of the
                        // expansion before they hear the save outcome.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds at this moment; a null playlist fails in
                // savePlaylist with ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before the broadcast, so receivers calling getCurrentPlaylist get the
            // expanded playlist.
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending, so receivers that call getCurrentPlaylist get the playlist
            // just loaded.
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
        // ERROR_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, currentStatus.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * onStartCommand runs on the main thread while onHandleIntent may be busy, so a cancel request
     * takes effect at once instead of waiting in the queue. The cancel intent is still passed to
     * super and later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel if requested.
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf asks the service to stop, which leads to onDestroy cancelling any pending
            // expander.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
