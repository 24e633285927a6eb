/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records progress with setStatus,
 * which updates the instance field and also writes the status name to private SharedPreferences,
 * so the static helpers such as readStatus can answer from any ContextWrapper. The playlist that
 * was loaded or expanded lives in a static field shared with callers through getCurrentPlaylist
 * and setCurrentPlaylist. Expand and save act on that field, so a load or a setCurrentPlaylist
 * must come first. A cancel request is caught in onStartCommand on the main thread, where it flags
 * the running loader or expander. onHandleIntent checks those flags once the work returns.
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

public class Audio594617_PlaylistManager extends IntentService {


    // Parameter keys for the Intent extras.
    private static final String RES_ID_EXTRA_KEY = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLE_RES_ID_EXTRA_KEY = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTION_RES_ID_EXTRA_KEY = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPE_RES_ID_EXTRA_KEY = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String FILENAME_EXTRA_KEY = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_ID_EXTRA_KEY = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read only when the expand intent's filename is not empty; when true, the expanded playlist
     * is saved to that filename in the same request.
     */
    private static final String SAVE_AFTER_EXPANDING_EXTRA_KEY = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns off the age check in loadPlaylist, so a file of any age counts
     * as fresh.
     */
    private static final String MAX_AGE_MILLISECONDS_EXTRA_KEY = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS_EXTRA_KEY = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";

    // Actions handled by this IntentService.
    private static final String LOAD_PLAYLIST_ACTION = "com.mivorio.dev897117.app1034306.Audio594617.PlaylistManager.action.LOAD";
    private static final String EXPAND_PLAYLIST_ACTION = "com.mivorio.dev897117.app1034306.Audio594617.PlaylistManager.action.EXPAND";
    private static final String SAVE_PLAYLIST_ACTION = "com.mivorio.dev897117.app1034306.Audio594617.PlaylistManager.action.SAVE";
    private static final String CANCEL_PLAYLIST_OPERATION_ACTION = "com.mivorio.dev897117.app1034306.Audio594617.PlaylistManager.action.CANCEL";

    // Broadcasts sent by this IntentService.
    private static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev897117.app1034306.Audio594617.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev897117.app1034306.Audio594617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev897117.app1034306.Audio594617.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev897117.app1034306.Audio594617.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = "com.mivorio.dev897117.app1034306.Audio594617.PlaylistManager.broadcast.ERROR";

    /**
     * All four action strings and all five broadcast strings begin with this prefix; the extra
     * keys do not.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev897117.app1034306.Audio594617.PlaylistManager.";
    /**
     * Name of the private preferences file that holds the last status under STATUS_KEY.
     */
    private static final String DEFAULTS_NAME = "com.mivorio.dev897117.app1034306.Audio594617.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives any one service instance and is shared with callers. It is replaced
     * only after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    // Status of the most recent operation of this service.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Kept so that a running load, save or expand can be cancelled.
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Once true, it stays true for this service instance; a new instance starts at false.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio594617_PlaylistManager() {
        super("Audio594617_PlaylistManager");
    }

    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets max age 0, so the load accepts the file however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Audio594617_PlaylistManager.class);
        loadIntent.putExtra(FILENAME_EXTRA_KEY, filename);
        loadIntent.putExtra(MAX_AGE_MILLISECONDS_EXTRA_KEY, 0L);
        return loadIntent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works without a reference
     * to the service. It returns UNKNOWN when nothing is stored. valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(DEFAULTS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and in isSavingOrExpanding because an expand request can also save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader running during SAVING belongs to savePlaylist and is left alone, so a save is
        // not stopped part-way. Any running or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD_PLAYLIST_ACTION.equals(action)) {

                String filename = null;
                // Default of 86400000 ms, that is 24 hours, applies only when the intent has no
                // max-age extra.
                long maxAgeMilliseconds = 86400000L;

                // Set before the filename check, so a bad request still goes LOADING then
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(FILENAME_EXTRA_KEY);
                maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECONDS_EXTRA_KEY, maxAgeMilliseconds);

                // A null filename gives an error broadcast with no filename extra. An empty one
                // gives a broadcast whose filename extra is empty.
                if (filename != null && !"".equals(filename)) {

                    Playlist result = loadPlaylist(filename, maxAgeMilliseconds);

                    // Check if cancelled
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {

                        // Cancellation takes priority: even if loadPlaylist returned a playlist
                        // and set FRESH, the status becomes CANCELLED_LOADING and currentPlaylist
                        // stays as it was.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (result != null) {
                        if (result != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = result;
                            loadedIntent.putExtra(FILENAME_EXTRA_KEY, filename);
                            loadedIntent.putExtra(PLAYLIST_ID_EXTRA_KEY, result.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // The status extra carries whatever loadPlaylist left: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(STATUS_EXTRA_KEY, status.name());
                        notLoadedIntent.putExtra(FILENAME_EXTRA_KEY, filename);

                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_PLAYLIST_ACTION.equals(action)) {

                // A missing extra leaves a resource id at 0, which names no resource, so
                // getStringArray would throw. Callers must supply all four ids.
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                String playlistId = null;
                boolean saveAfterExpanding = false;

                setStatus(PlaylistStatus.EXPANDING);

                // A local copy, so a setCurrentPlaylist call during the expand does not change
                // which playlist is worked on or reported.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;

                    filesResId = intent.getIntExtra(RES_ID_EXTRA_KEY, 0);
                    titlesResId = intent.getIntExtra(TITLE_RES_ID_EXTRA_KEY, 0);
                    descriptionsResId = intent.getIntExtra(DESCRIPTION_RES_ID_EXTRA_KEY, 0);
                    trackTypesResId = intent.getIntExtra(TRACK_TYPE_RES_ID_EXTRA_KEY, 0);
                    filename = intent.getStringExtra(FILENAME_EXTRA_KEY);
                    // "".equals(null) is false, so a null filename still reads the flag. If the
                    // flag is true, savePlaylist then rejects the null filename and sets
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA_KEY, false);
                    }

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before this point ends the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {

                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // this expander while it runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {

                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypesStrings = res.getStringArray(trackTypesResId);

                                // Copy the playlist's settings onto the expander.
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.link = playlist.link;

                                // A null result from build reaches the ERROR_EXPANDING branch
                                // below.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypesStrings).build();
                            }
                        }
                    }

                    // Check if cancelled.
                    if ((expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the playlist captured at the start, not expandedPlaylist, and
                        // runs before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so a receiver reading
                            // getCurrentPlaylist gets the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(PLAYLIST_ID_EXTRA_KEY, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Save playlist if save after expanding was requested.
                        if (saveAfterExpanding) {
                            // The status moves on from EXPANDED to SAVING, then SAVED or
                            // ERROR_SAVING. The saved broadcast, or an error broadcast, follows
                            // the expanded broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_PLAYLIST_ACTION.equals(action)) {
                // Save currently active playlist even if it's just the built-in playlist from assets.
                setStatus(PlaylistStatus.SAVING);
                // If no playlist is current, savePlaylist receives null and reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(FILENAME_EXTRA_KEY);
                savePlaylist(playlist, filename);
            } else if (CANCEL_PLAYLIST_OPERATION_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (CANCEL_PLAYLIST_OPERATION_ACTION.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    // Sets the state directly, the same way onDestroy does; the expander, by
                    // contrast, is cancelled through its cancel method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then repeats the cancellation checks.
                stopSelf();
            }
        }
        // The cancel intent is still queued and later reaches onHandleIntent, where its branch
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null unless a playlist opens without error and is young enough. Every outcome except
     * cancellation sets its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

        Playlist result = null;

        // Kept in the field so that onStartCommand or onDestroy can cancel it during load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {

                // Save the current system time to store as the load time (used to calculate age).
                final long loadTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader that has not failed sets no status here. The status stays
                // LOADING until the caller's cancellation check changes it.
                if (!(loader.isCancelled() || loader.hasFailed())) {

                    // Example: timestamp 1,000,000 and loadTime 1,060,000 give an age of 60,000
                    // ms, within a one-day limit, so FRESH. A timestamp later than loadTime makes
                    // the age negative, which gives STALE unless the limit is zero or less.
                    final long ageMilliseconds = loadTime - loader.timestamp;
                    if (maxAgeMilliseconds <= 0
                            || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds)) {
                        // The file's contents are read only after the age test passes; a stale
                        // file is never parsed.
                        result = loader.read(this);

                        setStatus(PlaylistStatus.FRESH);

                        // Called before the caller's cancellation check, so AudioService can
                        // receive a playlist that onHandleIntent then reports as cancelled.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Must come before the IOException catch, because FileNotFoundException is a
                // subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it falls through to
     * ERROR_SAVING and an error broadcast. On success it sends only the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one that wraps the playlist. onDestroy leaves it
            // running because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error status and error broadcast below, which handle
                // both the rejected input and the IOException.
                return; // Bail out if we get here.
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // If we get here, we didn't save the playlist.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * broadcastError reads this field for its status extra, so each error path calls setStatus
     * first.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_KEY, status);
    }

    /**
     * Extras are added only when non-null, so a receiver must allow for either one to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_BROADCAST);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS_EXTRA_KEY, status.name());
        if (filename != null) {
            errorIntent.putExtra(FILENAME_EXTRA_KEY, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_ID_EXTRA_KEY, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(FILENAME_EXTRA_KEY, filename);

        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * commit writes synchronously on the worker thread, so readStatus sees the new value as soon
     * as setStatus returns.
     */
    private void storeStatus(String keyName, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(DEFAULTS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(keyName, status.name());
                edit.commit();
            }
        }
    }
}
