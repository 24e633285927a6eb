/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * status field and in a private SharedPreferences file, so the static helpers can check progress
 * from any ContextWrapper without a service instance. The last loaded or expanded playlist is kept
 * in a static field shared by all instances, and SAVE writes that one. A CANCEL intent is acted on
 * in onStartCommand on the main thread, setting flags that the worker checks after each load or
 * expansion.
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

public class Audio594660_PlaylistManager extends IntentService {

    /**
     * Mirrors the last status written through setStatus; volatile because onDestroy reads it on
     * the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status;

    /**
     * Static, so it outlives the service instance that set it; EXPAND and SAVE act on whatever
     * this holds and fail with ERROR_EXPANDING or ERROR_SAVING when it is null.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent on the main thread and read by the worker between steps.
     */
    private volatile boolean cancelled;
    /**
     * The running job's loader and expander sit in fields so onStartCommand and onDestroy can
     * cancel them from the main thread; savePlaylist also reuses loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Sets max age to 0, which turns off the staleness check in loadPlaylist, so the file is read
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594660.PlaylistManager.action.LOAD",
                null, context, Audio594660_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; a stored name matching no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev897117.app1034306.Audio594660.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String storedStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                ret = PlaylistStatus.valueOf(storedStatus);
            }
        }
        return ret;
    }

    // Prefix shared by this service's actions and broadcasts.
    public static String getPrefix() {
        return "com.mivorio.dev897117.app1034306.Audio594660.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Each check re-reads preferences, so it sees what the worker last committed; a finished job
     * leaves its final status, not LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        return (current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        return (current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING);
    }

    public Audio594660_PlaylistManager() {
        super("Audio594660_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * IntentService hands intents to onHandleIntent one at a time, so a CANCEL would wait behind
     * the running job; catching it here lets it act at once. It is still passed to super and
     * queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent == null ? null : intent.getAction());
        if (action != null && "com.mivorio.dev897117.app1034306.Audio594660.PlaylistManager.action.CANCEL".equals(action)) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf with no start ID stops the service even with intents still queued;
            // onDestroy then cancels whatever is pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while SAVING so a save in progress is not marked cancelled; an
        // unfinished load or expansion is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if ("com.mivorio.dev897117.app1034306.Audio594660.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set first so isLoadingOrExpanding reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxAge = intent.getLongExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is tested before the null result because a cancelled load also
                    // returns null; in the other order it would be reported as
                    // PLAYLIST_NOT_LOADED.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist == null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.mivorio.dev897117.app1034306.Audio594660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS", status.name());
                        localIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(localIntent);
                    } else {
                        if (newPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.mivorio.dev897117.app1034306.Audio594660.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces the shared current playlist;
                            // failures leave the previous one in place.
                            setCurrentPlaylist(newPlaylist);
                            localIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
                            localIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev897117.app1034306.Audio594660.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Kept before expanding so error broadcasts name the playlist that was asked
                    // for.
                    String origPlaylistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // These IDs default to 0 when absent; each must name a string-array resource,
                    // since getStringArray throws Resources.NotFoundException for an ID it cannot
                    // find.
                    int filesResId = intent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String autoSaveFilename = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME");
                    // Only the empty string is rejected here, so a null filename passes and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean autoSave = !"".equals(autoSaveFilename)
                            && intent.getBooleanExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL already seen returns before any resource is read, with the original
                    // id in the error broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // Stored in the field before expand runs so a CANCEL arriving during
                            // expansion can reach it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] filesToExpand = res.getStringArray(filesResId);
                                String[] titlesToExpand = res.getStringArray(titlesResId);
                                String[] descsToExpand = res.getStringArray(descsResId);
                                String[] trackTypesToExpand = res.getStringArray(trackTypesResId);
                                // The local copy reads the volatile field once, so every call
                                // below goes to the same expander.
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.author = playlist.author;
                                currentExpander.description = playlist.description;
                                currentExpander.imageUrl = playlist.imageUrl;
                                currentExpander.link = playlist.link;
                                expandedPlaylist = currentExpander.expand(filesToExpand, titlesToExpand,
                                        descsToExpand, trackTypesToExpand).build();
                            }
                        }
                    }

                    // As with loading, cancellation is tested before the null result so a
                    // cancelled expansion reports CANCELLED_EXPANDING.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    } else {
                        if (expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, origPlaylistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the playlist read at the start, before
                            // setCurrentPlaylist swaps in the expanded one.
                            AudioService.onPlaylistExpanded(playlist);
                            if (expandedPlaylist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction("com.mivorio.dev897117.app1034306.Audio594660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expandedPlaylist);
                                localIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                            // Saving runs after the EXPANDED broadcast on the same thread, so
                            // receivers can see EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            if (autoSave) {
                                savePlaylist(expandedPlaylist, autoSaveFilename);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev897117.app1034306.Audio594660.PlaylistManager.action.SAVE".equals(action)) {
                // Writes whatever playlist is current when this intent is handled, not when it was
                // sent.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.mivorio.dev897117.app1034306.Audio594660.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the load finished, was not cancelled and is young enough;
     * otherwise null with status naming the reason. A cancelled load returns null and leaves
     * status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist ret = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from before the load. Example: max age 86400000 and a timestamp
                // 90000000 ms before now give duration 90000000, which is over the limit, so STALE
                // and null; a timestamp after now gives a negative duration, also STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loadTime = loader.timestamp;
                    long duration = now - loadTime;
                    // A max age of 0 or below skips the age test entirely.
                    if (maxAgeMS > 0 && (duration < 0 || duration > maxAgeMS)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        ret = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(ret);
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
        return ret;
    }

    /**
     * SAVING is set again here because the autosave path from EXPAND arrives with status EXPANDED,
     * and onDestroy relies on SAVING to leave the loader running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from an earlier load in the same field.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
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
    }

    /**
     * The field is set first because the broadcast helpers read it. commit writes synchronously,
     * so readStatus sees the new value at once.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatusPref("STATUS", newStatus);
    }

    /**
     * Uses the same preferences file as readStatus, and its only caller passes the key "STATUS"
     * that readStatus looks for.
     */
    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev897117.app1034306.Audio594660.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sent only after SAVED is committed; carries just the filename.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev897117.app1034306.Audio594660.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The STATUS extra lets receivers tell failures apart; filename and playlist id extras are
     * added only when non-null, so receivers must allow for their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev897117.app1034306.Audio594660.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            localIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }
}
