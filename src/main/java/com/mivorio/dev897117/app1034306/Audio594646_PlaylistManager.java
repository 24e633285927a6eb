/*
 * Runs playlist loading, expansion and saving as queued requests on a background worker, and
 * reports each outcome through in-process broadcasts and a status value stored in shared
 * preferences. A LOAD request reads a named playlist file, rejects it when its timestamp is
 * outside a maximum age, and makes it the current playlist. An EXPAND request builds a new
 * playlist from the current one plus four string-array resources, and it may then save that
 * playlist. A SAVE request writes the current playlist to a file, so a LOAD or EXPAND must succeed
 * before EXPAND or SAVE have anything to work on. A CANCEL request is acted on as soon as it is
 * delivered, by flagging the running loader or expander, while other components poll progress
 * through the static status readers.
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
 * IntentService hands queued intents to onHandleIntent one at a time on a single worker thread, so
 * LOAD, EXPAND and SAVE never overlap; onStartCommand and onDestroy run on the main thread and may
 * touch the same fields meanwhile.
 */
public class Audio594646_PlaylistManager extends IntentService {
    /**
     * Set in onCreate, which the framework calls before any intent is handled, so every broadcast
     * helper can rely on it.
     */
    private LocalBroadcastManager broadcastManager;
    // Status of the PlaylistManager that is saved to preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Note: cancelled, loader and expander are accessed outside the worker thread so the
    // volatile keyword ensures that any thread reads the same value
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so it survives the service being destroyed between requests; it is replaced after a
     * successful LOAD or EXPAND, read by EXPAND and SAVE, and can also be set from outside through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio594646_PlaylistManager() {
        super("Audio594646_PlaylistManager");
    }

    /**
     * The shared-preferences file name is this prefix with its trailing dot removed, as computed
     * in both readStatus and putStatus.
     */
    public static String getPrefix() {
        return "com.mivorio.dev897117.app1034306.Audio594646.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as both loading and saving, so isLoadingOrExpanding and isSavingOrExpanding are both true during
     * an expansion.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the stored preference on each call, so it reflects the last status any instance
     * committed, not this class's field.
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the preference was never written; otherwise the stored string must be a
     * PlaylistStatus constant name, which putStatus guarantees, since valueOf throws
     * IllegalArgumentException for any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;
        // Read from the preferences
        SharedPreferences prefs = cw.getSharedPreferences(getPrefix().substring(0,
                getPrefix().length()-1), MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                rc = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return rc;
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so the file is used however old
     * it is; an intent without this extra gets the 86400000 ms (24 hour) default in onHandleIntent
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594646.PlaylistManager.action.LOAD", null, context, Audio594646_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // onHandleIntent runs on a worker thread, so onDestroy may be called while it is still
    // running. Stop an active load or expansion here; the cancelled flag is set by
    // onStartCommand when a cancel action arrives and stays set once it becomes true.
    @Override
    public void onDestroy() {
        // Let a save that is in progress continue
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            // The status check reads this instance's volatile field rather than the preference, so
            // it sees the SAVING that savePlaylist stores on the worker thread.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            // Also cancel the expansion if it is active
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.mivorio.dev897117.app1034306.Audio594646.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is committed before any work so status readers see the request as in
            // progress while the file is read.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME");
            long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // The error broadcast carries the filename only when it is the empty string, because
            // broadcastError drops a null filename.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Blocks the worker until the read ends; a cancel arriving meanwhile through
            // onStartCommand flags both the loader and the cancelled field, which the next check
            // inspects even when a playlist came back.
            Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

            // Verify correct state, if cancelled while loading, set the status accordingly
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            // Load succeeded, broadcast the loaded playlist
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent playlistLoaded = new Intent();
                    playlistLoaded.setAction("com.mivorio.dev897117.app1034306.Audio594646.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast is sent, so a receiver
                    // calling getCurrentPlaylist gets the one named by the PLAYLIST_ID extra; the
                    // status stays FRESH as loadPlaylist left it.
                    currentPlaylist = playlist;
                    playlistLoaded.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
                    playlistLoaded.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(playlistLoaded);
                }
            // Load failed so do not change the playlist (status already set)
            } else {
                Intent playlistNotLoaded = new Intent();
                playlistNotLoaded.setAction("com.mivorio.dev897117.app1034306.Audio594646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                // This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                playlistNotLoaded.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS", status.name());
                playlistNotLoaded.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(playlistNotLoaded);
            }
        // Expand action
        } else if ("com.mivorio.dev897117.app1034306.Audio594646.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Works from whatever a LOAD or an earlier EXPAND left as current; a new process
            // starts with none, which ends the request here with ERROR_EXPANDING.
            Playlist playlist = getCurrentPlaylist();

            // If playlist is null then show error, else expand the playlist
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept because currentPlaylist is replaced on success, and the error broadcasts below
            // report the id of this source playlist.
            String originalPlaylistId = playlist.id;

            // Get expand info from intent extras
            int filesResId = intent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String saveToFilename = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME");
            // True only when the boolean extra is set and the filename is not the empty string; a
            // missing filename is null and passes this test, and savePlaylist then rejects it with
            // ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(saveToFilename)) && intent.getBooleanExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist expandedPlaylist;
            // Handles a CANCEL that reached onStartCommand before this request started; a cancel
            // during the expansion itself is caught by the isCancelled check after it.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                expandedPlaylist = null;
                return;
            // Expand the playlist.
            } else {
                Resources resources = getResources();
                if (resources == null) {
                    expandedPlaylist = null;
                } else {
                    // Start expanding the playlist
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander == null) {
                        expandedPlaylist = null;
                    } else {
                        String[] filesFromResources = resources.getStringArray(filesResId);
                        String[] titlesFromResources = resources.getStringArray(titlesResId);
                        String[] descriptionsFromResources = resources.getStringArray(descriptionsResId);
                        String[] trackTypesFromResources = resources.getStringArray(trackTypesResId);
                        // The source playlist's metadata is copied onto the expander before expand
                        // and build are called.
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.imageUrl = playlist.imageUrl;
                        expander.link = playlist.link;
                        expandedPlaylist = expander.expand(filesFromResources, titlesFromResources, descriptionsFromResources, trackTypesFromResources).build();
                    }
                }
            }

            // Verify correct state, if cancelled while expanding, set the status accordingly
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
            // Expansion was successful
            } else if (expandedPlaylist != null) {
                // EXPANDED is stored before the optional save; savePlaylist then moves it to
                // SAVING and on to SAVED or ERROR_SAVING, so after a requested save the final
                // status is the save's outcome.
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(playlist);

                // Expansion was successful so broadcast expanded playlist
                if (expandedPlaylist != null) {
                    Intent playlistExpanded = new Intent();
                    playlistExpanded.setAction("com.mivorio.dev897117.app1034306.Audio594646.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast so receivers of PLAYLIST_EXPANDED read the
                    // expanded playlist through getCurrentPlaylist.
                    currentPlaylist = expandedPlaylist;
                    playlistExpanded.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(playlistExpanded);
                }

                // Save the new expanded list if requested to do so
                if (saveAfterExpanding) {
                    // Saves the expanded playlist, now also the current one, and reports a save
                    // error separately from the PLAYLIST_EXPANDED broadcast already sent.
                    savePlaylist(expandedPlaylist, saveToFilename);
                }
            // Expansion was not successful
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
            }
        } else if ("com.mivorio.dev897117.app1034306.Audio594646.PlaylistManager.action.SAVE".equals(action)) {
            // With no current playlist or a missing or empty filename, savePlaylist replaces this
            // SAVING with ERROR_SAVING and broadcasts an error.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent is delivered, ahead of the worker queue, so a
        // CANCEL takes effect while an earlier request is still being handled instead of waiting
        // behind it.
        if ((intent != null) && "com.mivorio.dev897117.app1034306.Audio594646.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // Cancel the load
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                // Cancel the expansion
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which again cancels any loader or expander that is
            // still pending or running.
            stopSelf();
        }

        // The superclass still queues the CANCEL intent; onHandleIntent matches no action for it
        // and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Each load replaces the volatile field so a CANCEL or onDestroy on the main thread
        // reaches the loader doing the current read.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // Do not use the playlist if it is older than the max age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns null without storing a status, leaving LOADING for
            // onHandleIntent to turn into CANCELLED_LOADING.
            if ((loader.isCancelled()) || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Example: with the 86400000 ms default, a file stamped 90000000 ms before now has an
            // age above the limit and becomes STALE; a timestamp later than now gives a negative
            // age and is STALE too; a max age of 0 or less skips both tests.
            long ageMillis = now - loader.timestamp;
            if ((maxAgeMilliSecs > 0) &&
                    ((ageMillis < 0) || (ageMillis > maxAgeMilliSecs))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // The contents are read only after the freshness check passes, so loader.read never
            // runs for a stale file.
            Playlist rc = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(rc);
            return rc;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // The input is checked before the loader field is touched, so a rejected save leaves the
        // previous loader in place.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again here because the EXPAND path arrives with EXPANDED stored; onDestroy needs
        // SAVING in the field to let the save continue.
        setStatus(PlaylistStatus.SAVING);
        // The loader field now holds the saving loader, which onDestroy leaves alone while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // SAVED is stored before the PLAYLIST_SAVED broadcast, so a receiver that reads the
            // status sees the finished save.
            setStatus(PlaylistStatus.SAVED);

            // Let listeners know that the playlist has been saved
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * The field feeds onDestroy and the STATUS extra of every broadcast, while the preference copy
     * feeds the static readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0,
                getPrefix().length()-1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so status readers see the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /* Broadcasts an error broadcast with an explanation of the last error
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction("com.mivorio.dev897117.app1034306.Audio594646.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field at send time, so each caller stores the failure status
        // before calling this method.
        error.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            error.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            error.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        // LocalBroadcastManager delivers only to receivers registered in this process.
        broadcastManager.sendBroadcast(error);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction("com.mivorio.dev897117.app1034306.Audio594646.PlaylistManager.broadcast.PLAYLIST_SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(saved);
    }

}
