/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist, EXPAND
 * rebuilds the current playlist from string-array resources, and SAVE writes it out, with results
 * sent as local broadcasts whose actions start with getPrefix(). Each step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences, so other components can poll
 * it through readStatus and the is… helpers without binding to the service. The playlist produced
 * by LOAD or EXPAND is kept in a static field that EXPAND and SAVE read, so one of them, or
 * setCurrentPlaylist, has to run first. CANCEL is caught on the main thread in onStartCommand and
 * marks the running loader or expander cancelled, and the worker checks for this after each step.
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

public class Audio594672_PlaylistManager extends IntentService {

    /**
     * Volatile because the main thread writes or cancels these in onStartCommand and onDestroy
     * while onHandleIntent reads them on the worker thread. The loader field holds whichever
     * loader ran last, whether it loaded or saved.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL and not cleared in this class, so it lasts for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives the service instance that set it: an IntentService stops once its
     * queue is empty, and a later instance still sees the playlist for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Audio594672_PlaylistManager() {
        super("Audio594672_PlaylistManager");
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        // Actions are built from getPrefix(), but extras use a separate fixed key prefix, so
        // receivers have to match both. Here the action is getPrefix() +
        // "broadcast.PLAYLIST_SAVED".
        i.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The STATUS extra is read from the field when this runs, so callers call setStatus first.
     * FILENAME and PLAYLIST_ID are added only when non-null, and receivers get no extra for an
     * unknown value.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(getPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            i.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            i.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; broadcasts through it reach only receivers
        // registered in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // leave a save in progress alone
        if (status != PlaylistStatus.SAVING) {
            // The loader is cancelled by setting its state directly, while the expander below uses
            // cancel(). The expander is cancelled whatever the status is.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The field is set before the preference, and broadcast methods read the field, not the stored
     * copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * commit() writes synchronously, so readStatus in another component sees the new value once
     * setStatus returns.
     */
    private void putStatus(String key, PlaylistStatus status) {

        SharedPreferences sp = getSharedPreferences("com.mivorio.dev897117.app1034306.Audio594672.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key has never been written. The stored text always comes from
     * name() in putStatus, so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(
                "com.mivorio.dev897117.app1034306.Audio594672.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the stored status rather than the field, so it works with no service instance running.
     * The stored value remains until the next setStatus, even after the service stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null unless the header reads cleanly and is fresh enough. The status then says why
     * (STALE, NOT_FOUND, ERROR_LOADING), or is left unchanged if the header read was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load, so age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A max age of zero or less turns the check off (createLoadIntent passes 0).
                    // With the LOAD default of 86400000 and a header timestamp 25 hours old, age
                    // is 90000000, which is more than the limit, so the result is STALE. A
                    // timestamp in the future gives a negative age, which also counts as STALE.
                    if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The body is read only after the header passes the freshness check.
                        // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fne) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the loader is replaced, so onDestroy sees a save in progress and
        // leaves this loader running.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // SAVED is recorded before the broadcast, so a receiver that calls readStatus already
            // sees it.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Runs on the main thread when the intent arrives, not when it reaches the queue, so CANCEL
     * takes effect even while the worker is busy with an earlier LOAD or EXPAND. The intent is
     * still passed to super and queued, and it later reaches onHandleIntent, which does nothing
     * with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if ((getPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again if they are still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * IntentService calls this on one worker thread, one intent at a time, so LOAD, EXPAND and
     * SAVE never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ((getPrefix() + "action.LOAD").equals(action)) {
            // LOADING is set before the filename is checked, so a bad request goes briefly through
            // LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME");
            // If the extra is missing, the limit is 86400000 ms, one day (24 × 60 × 60 × 1000).
            long mama = intent.getLongExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, mama);
            // check if cancelled
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null)
                {
                    Intent i = new Intent();
                    i.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced only on a successful load; a failed or
                    // cancelled load keeps the previous one.
                    setCurrentPlaylist(playlist);
                    i.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
                    i.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(i);
                }
            } else {
                Intent i = new Intent();
                i.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why. It is still LOADING if the header read was
                // cancelled without an exception.
                i.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS", status.name());
                i.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(i);
            }
        } else if ((getPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING); // an 'expand' is replacing the current playlist
            // EXPAND works on whatever LOAD, EXPAND or setCurrentPlaylist last stored.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            boolean saveAfterExpanding = false;
            String saveFilename = "";
            // Kept separately so the error broadcasts below can report which playlist failed to
            // expand.
            String playlistId = playlist != null ? playlist.id : null;
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            if (playlist != null) {
                // All four ids have to be supplied. A missing one stays 0, and getStringArray
                // throws Resources.NotFoundException for it, which is not caught here.
                filesResId = intent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                saveFilename = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME");
                // Only an empty filename turns saving off. A null one still reads the flag, and
                // savePlaylist then rejects it with ERROR_SAVING.
                if (!"".equals(saveFilename)) {
                    saveAfterExpanding =
                            intent.getBooleanExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
            }
            Playlist xPlaylist = null;
            // check if cancelled by user or if playlist is null
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist != null ? playlist.id : null);
                return;
            }
            else if (playlist != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // Stored in the field so onStartCommand or onDestroy can cancel it during
                    // expand().
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // carry the current playlist's state over to the expanded one
                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        expander.author = playlist.author;
                        expander.link = playlist.link;
                        xPlaylist = expander
                                .expand(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
            // Cancellation wins over a built result, so a playlist built after CANCEL is never
            // published.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (xPlaylist != null) {
                // EXPANDED is set, AudioService is told, and the shared playlist is replaced, all
                // before the save, so an optional save runs on the already published xPlaylist.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (xPlaylist != null) {

                    Intent i = new Intent();
                    i.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(xPlaylist);
                    i.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", xPlaylist.id);
                    broadcastManager.sendBroadcast(i);
                }
                if (saveAfterExpanding) {
                    // The status then moves to SAVING and ends as SAVED or ERROR_SAVING, and a
                    // separate saved or error broadcast follows the expanded one.
                    savePlaylist(xPlaylist, saveFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ((getPrefix() + "action.SAVE").equals(action)) {
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME");
            // With no current playlist or no filename, savePlaylist changes this to ERROR_SAVING
            // and broadcasts an error.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(playlist, filename);
        } else if ((getPrefix() + "action.CANCEL").equals(action)) {

            // handled in onStartCommand
        }
    }

    /**
     * Each action and broadcast name is this prefix plus a suffix, for example getPrefix() +
     * "action.LOAD".
     */
    public static String getPrefix() {
        return "com.mivorio.dev897117.app1034306.Audio594672.PlaylistManager.";
    }

    /**
     * An explicit intent aimed at this service. Max age 0 turns off the freshness check, so a
     * saved file of any age is loaded.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent i = new Intent(getPrefix() + "action.LOAD", null,
                context, Audio594672_PlaylistManager.class);
        i.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }
}
