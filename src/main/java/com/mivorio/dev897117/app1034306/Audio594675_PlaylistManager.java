/*
 * Loads, expands and saves a single playlist on an IntentService worker thread, keeping the result
 * in a static field that callers read through getCurrentPlaylist. onHandleIntent runs one LOAD,
 * EXPAND or SAVE action per queued intent. CANCEL is caught earlier, in onStartCommand on the main
 * thread, where it flags the instance and cancels any running loader or expander. Each step goes
 * through setStatus, which updates a volatile field and mirrors the value to SharedPreferences, so
 * the static is* queries can read it without a service instance. Outcomes are sent as local
 * broadcasts that carry the file name, playlist id and status name.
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

public class Audio594675_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance. It is set after a successful load or expand
     * and read as the input of EXPAND and SAVE.
     */
    private static Playlist activePlaylist = null;

    /** Returns the prefix shared by the Playlist Manager's actions and broadcasts. */
    public static String getPrefix() {
        // Action and broadcast names start with this string. Extra keys use a different prefix
        // that lacks the Audio594675 segment.
        return "com.mivorio.dev897117.app1034306.Audio594675.PlaylistManager.";
    }
    
    /** Returns true if there is a playlist being loaded or expanded by the Playlist Manager. */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // EXPANDING counts as loading here and as saving in isSavingOrExpanding. The status is read from
        // preferences, so it reflects the last value written even after the service has stopped.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /** Returns true if there is a playlist being expanded by the Playlist Manager. */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    /** Returns true if there is a playlist being saved or expanded by the Playlist Manager. */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /** Create and return an intent to load a playlist using the playlist manager. */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent loadIntent = new Intent("com.mivorio.dev897117.app1034306.Audio594675.PlaylistManager.action.LOAD",
                null, context, Audio594675_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filePath);
        // A zero max age turns off the staleness check, because loadPlaylist compares ages only
        // when maxAgeMillis is above zero.
        loadIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    // Private Members
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read by onDestroy and the broadcasts. It is volatile so
     * that the main thread sees the latest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared here, so it affects every later intent this
     * instance handles.
     */
    private volatile boolean cancelled = false;
    /**
     * Used for both loading and saving and replaced on each load or save. CANCEL and onDestroy
     * reach the current one through this field.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * Created afresh for each EXPAND. The LOAD cancellation check also reads it, so an expander
     * left cancelled by an earlier EXPAND turns a later load into CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistExpander expander;

    public Audio594675_PlaylistManager() {
        // The name passed to IntentService becomes the name of its worker thread.
        super("Audio594675_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled. IntentService calls onCreate before
        // dispatching to onHandleIntent, so every broadcast method can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
       // Cancel on-going tasks
        if (status != PlaylistStatus.SAVING && fileStore != null
                && (fileStore.isPending() || fileStore.isRunning())) {
            fileStore.state =
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev897117.app1034306.Audio594675.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written before the extras are checked, so status readers see it even
                // when the path then proves invalid.
                setStatus(PlaylistStatus.LOADING);
                String filePath = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the default of 86400000 ms (one day) applies.
                // createLoadIntent always passes 0, which disables the check.
                long maxAgeMillis = intent.getLongExtra(
                        "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A null or empty path gives ERROR_LOADING. For a null path the FILENAME extra is
                // left out of the error broadcast.
                if (filePath != null && !"".equals(filePath)) {
                    Playlist playlist = loadPlaylist(filePath, maxAgeMillis);
                    // Cancellation is checked after loading finishes, so a playlist that loaded
                    // anyway is discarded and not made current.
                    if (cancelled || (fileStore != null && fileStore.isCancelled())
                            || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                        return;
                    }
                    if (playlist != null) {
                        onPlaylistLoaded(playlist, filePath);
                    } else {
                        // The broadcast's STATUS gives the reason: STALE, NOT_FOUND or
                        // ERROR_LOADING. It stays LOADING if the loader was cancelled without
                        // throwing.
                        onPlaylistNotLoaded(filePath);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                }

            } else if ("com.mivorio.dev897117.app1034306.Audio594675.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expand the currently loaded playlist
                final Playlist source = activePlaylist;
                // Nothing to expand. The error broadcast carries neither a file name nor a
                // playlist id.
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = source;
                final String playlistId = playlist.id;
                int filesResourceId = intent.getIntExtra(
                        "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResourceId = intent.getIntExtra(
                        "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResourceId = intent.getIntExtra(
                        "com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResourceId = intent.getIntExtra(
                        "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filePath = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME");
                // A null path makes the empty-string test pass, so savePlaylist can still be true.
                // savePlaylist then rejects the null path with ERROR_SAVING.
                boolean savePlaylist = !"".equals(filePath) &&
                        intent.getBooleanExtra(
                        "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    playlist = null;
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the source's id and title and copies its other
                        // metadata. The four resource arrays supply parallel per-track values.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResourceId);
                            String[] titles = res.getStringArray(titlesResourceId);
                            String[] descriptions = res.getStringArray(descriptionsResourceId);
                            String[] trackTypes = res.getStringArray(trackTypesResourceId);
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            expander.imageUrl = playlist.imageUrl;
                            
                            // The built playlist replaces the local variable, but source still
                            // holds the pre-expansion playlist for onPlaylistExpanded.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
                // A cancel from onStartCommand or onDestroy during expansion takes priority over a
                // playlist that was built anyway.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    onPlaylistExpanded(playlist, source, filePath, savePlaylist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                
            } else if ("com.mivorio.dev897117.app1034306.Audio594675.PlaylistManager.action.SAVE".equals(action)) {
                // Status is set before the static is read, so a null current playlist still passes
                // through SAVING before savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                // Save the current playlist
                Playlist playlist = activePlaylist;
                String filePath = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filePath);
            } else if ("com.mivorio.dev897117.app1034306.Audio594675.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. That lets CANCEL
        // reach a job the worker is already running instead of waiting behind it.
        if (intent != null) {
            if ("com.mivorio.dev897117.app1034306.Audio594675.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued through super and reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null whenever the playlist is stale, missing, failed or cancelled, leaving the
     * reason in status. Only the fresh path returns a playlist.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillis) {
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                long now = System.currentTimeMillis();
                fileStore.load(this, filePath);
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    // The time is taken before load, so age is measured from the start of loading.
                    // For example, a timestamp 90000000 ms old against the one-day default is
                    // above 86400000 and gives STALE. A future timestamp gives a negative age,
                    // which also counts as stale.
                    final long age = now - fileStore.timestamp;
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The file contents are read only once the file is known to be fresh.
                        // AudioService is told before the PLAYLIST_LOADED broadcast goes out.
                        playlist = fileStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (fileStore.hasFailed()) {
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

    static void setCurrentPlaylist(Playlist playlist) {
        activePlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return activePlaylist;
    }
    
    private void onPlaylistLoaded(Playlist playlist, String filePath) {
        if (playlist != null) {
            // The static is set before broadcasting, so receivers that call getCurrentPlaylist get
            // the new playlist. Status stays FRESH from loadPlaylist.
            setCurrentPlaylist(playlist);
            final Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev897117.app1034306.Audio594675.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filePath);
            broadcast.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }
    
    private void onPlaylistNotLoaded(String filePath) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev897117.app1034306.Audio594675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the volatile field's current value, which is STALE, NOT_FOUND, ERROR_LOADING or
        // LOADING depending on how loadPlaylist ended.
        broadcast.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS", status.name());
        broadcast.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filePath);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * Order matters: EXPANDED is set, AudioService gets the original source, and the expanded
     * playlist becomes current and is broadcast. An optional save then overwrites the status with
     * SAVING and then SAVED or ERROR_SAVING.
     */
    private void onPlaylistExpanded(Playlist playlist, Playlist source, String filePath,
            boolean savePlaylist) {
        if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(source);
            if (playlist != null) {
                final Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev897117.app1034306.Audio594675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(playlist);
                broadcast.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }
            if (savePlaylist) {
                savePlaylist(playlist, filePath);
            }
        }
    }

    /**
     * Success returns early after the SAVED broadcast. A null playlist, a null or empty path, or
     * an IOException falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        if (playlist != null && filePath != null && !"".equals(filePath)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist and replaces fileStore. Because status is SAVING,
            // onDestroy leaves it running.
            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore != null) {
                try {
                    fileStore.save(this, filePath);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filePath);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filePath, null);
    }
    
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev897117.app1034306.Audio594675.PlaylistManager", Context.MODE_PRIVATE);
        // A missing key gives UNKNOWN. valueOf relies on setStatus being the only writer, since it
        // stores only enum constant names.
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    private void setStatus(PlaylistStatus value) {
        // The field is set first because the broadcasts read it, then the value is persisted for
        // the static queries.
        status = value;
        writeStatus("STATUS", value);
    }
    
    private void writeStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev897117.app1034306.Audio594675.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is current before any
                // broadcast that follows from the same thread.
                editor.commit();
            }
        }
    }
    
    private void broadcastPlaylistSaved(String filePath) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev897117.app1034306.Audio594675.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filePath);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * Used for every failure and cancellation. Receivers tell them apart by the STATUS extra.
     * FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filePath, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev897117.app1034306.Audio594675.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS", status.name());
        if (filePath != null) {
            broadcast.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filePath);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

}
