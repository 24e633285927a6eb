/*
 * Loads a playlist from a named file, expands the current playlist from four string-array
 * resources, and saves a playlist back to a file. The result lives in the static currentPlaylist,
 * which EXPAND and SAVE read and which a successful LOAD or EXPAND replaces. A CANCEL intent is
 * caught in onStartCommand on the main thread and sets flags that the worker checks between steps.
 * Each error broadcast carries the current status, so every call site sets the status before
 * broadcasting. AudioService is told of a load or expansion before the matching local broadcast is
 * sent.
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
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread. It
 * reports each outcome as a local broadcast whose action is getPrefix() plus a BROADCAST_
 * suffix. It also stores its status in shared preferences, so the static is* checks can read it
 * without a service instance.
 */
public class Audio594667_PlaylistManager extends IntentService {

    /**
     * ACTION_CANCEL is acted on in onStartCommand, not in onHandleIntent, so it can interrupt a
     * request that is already running.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev897117.app1034306.Audio594667.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev897117.app1034306.Audio594667.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev897117.app1034306.Audio594667.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev897117.app1034306.Audio594667.PlaylistManager.action.CANCEL";

    /**
     * These are suffixes; the full broadcast action is getPrefix() plus one of them, e.g.
     * getPrefix() + "broadcast.ERROR".
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives any one service instance; createLoadIntent's LOAD and EXPAND results
     * land here, and setCurrentPlaylist lets other code supply it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the persisted status; broadcastError and handlePlaylistNotLoaded send its
     * name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load or save, and read by onStartCommand and onDestroy so they can mark a
     * running loader cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager localBroadcastManager;

    public Audio594667_PlaylistManager() {
        super("Audio594667_PlaylistManager");
    }

    /* package */ static Intent createLoadIntent(Context context, String fileName) {
        // Sets max age 0, which makes loadPlaylist skip the staleness check because it only
        // applies when maxAgeMillis > 0.
        Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594667.PlaylistManager.action.LOAD", null, context, Audio594667_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. A cancelled
     * load sets no status here, so the caller's LOADING stays.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                // Time is taken before load, so the age is measured from the start of this call:
                // with timestamp 5000 ms before now and maxAgeMillis 3000, age is 5000 > 3000 and
                // the result is STALE. A timestamp later than now gives a negative age, also
                // STALE.
                long now = System.currentTimeMillis();

                playlistStore.load(this, fileName);

                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {

                    long age = now - playlistStore.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Runs before the caller sends the loaded broadcast, so AudioService sees
                        // the playlist first.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                    e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /* package */ static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Mode 0 is Context.MODE_PRIVATE. PlaylistStatus.valueOf throws IllegalArgumentException
        // if the stored string names no constant.
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE, 0);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private static final String PREF_FILE = "com.mivorio.dev897117.app1034306.Audio594667.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * The trailing dot separates the prefix from a suffix such as "broadcast.PLAYLIST_SAVED";
     * receivers must register the joined string or nothing arrives.
     */
    public static String getPrefix() {
        return "com.mivorio.dev897117.app1034306.Audio594667.PlaylistManager.";
    }

    /* package */ static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename skips to the error path below, reporting
        // ERROR_SAVING without ever passing through SAVING.
        if (playlist != null && filename != null && ! "".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            playlistStore = new Playlist.PlaylistLoader(playlist);

            if (playlistStore == null) {
                return;
            }

            try {

                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);

                // Returning here keeps a successful save from falling through to the error status
                // and broadcast.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both the field and the shared preference, so the static is* checks in other
     * components see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        persistStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();

        i.setAction(Audio594667_PlaylistManager.getPrefix() + BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(i);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_FILE, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(key, status.name());

                // commit() writes synchronously, so the status is stored before setStatus returns
                // and before any broadcast that follows it.
                preferencesEditor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent i = new Intent();

        i.setAction(Audio594667_PlaylistManager.getPrefix() + BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field at send time, which is why callers call setStatus first.
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            i.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(i);
    }

    /* package */ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /* package */ static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /* package */ static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /* package */ static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set here, because onCreate runs before any onHandleIntent call and every
        // broadcast helper uses this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader is left alone while a save is in progress; the expander is cancelled whatever
        // the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent: 1000 * 60 * 60 * 24 =
                // 86,400,000 ms, one day. createLoadIntent always supplies 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                // A null or empty name is reported as ERROR_LOADING without touching the file
                // system.
                if (fileName != null && ! "".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // playlistExpander is whatever the last EXPAND on this instance left, so a
                    // cancelled expansion also makes this load report CANCELLED_LOADING.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                                  || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(fileName, null);
                    }
                    else {
                        if (playlist != null) {
                            handlePlaylistLoaded(playlist, fileName);
                        }
                        else {
                            // loadPlaylist has already set NOT_FOUND, STALE or ERROR_LOADING,
                            // which handlePlaylistNotLoaded forwards.
                            handlePlaylistNotLoaded(fileName);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(fileName, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken into a local because handlePlaylistExpanded later replaces currentPlaylist
                // with the expanded copy.
                final Playlist playlist = currentPlaylist;

                String playlistId = null;
                String filename = null;
                Playlist expandedPlaylist = null;
                boolean saveAfterExpanding = false;

                if (playlist != null) {
                    playlistId = playlist.id;

                    // A missing extra yields 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding_ = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // "".equals(null) is false, so a null filename with the save flag still sets
                    // saveAfterExpanding; savePlaylist then reports ERROR_SAVING.
                    if (! "".equals(filename) && saveAfterExpanding_) {
                        saveAfterExpanding = true;
                    }

                    // Checked before any resource work so that a cancel sent earlier skips the
                    // expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);

                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.description = playlist.description;
                                playlistExpander.link = playlist.link;
                                
                                // Do the actual expanding
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel that arrives mid-expansion
                    // discards the result instead of broadcasting it.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                        return;
                    }
                }

                // Order: EXPANDED status, AudioService, broadcast and currentPlaylist swap, then
                // the optional save, whose SAVING and SAVED statuses overwrite EXPANDED.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    handlePlaylistExpanded(expandedPlaylist);

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Marks SAVING even when savePlaylist goes on to reject a null playlist or
                // filename.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled by onStartCommand
            }
        }
    }

    /**
     * IntentService delivers intents to one worker thread in turn, so a CANCEL queued there would
     * wait behind the running request; handling it here lets it reach a running loader or expander
     * at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                // Cancel any running load or expansion

                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                
                stopSelf();
            }
        }

        // The super call still queues the intent, so a CANCEL later reaches the empty branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);         // Just return the Android default
    }

    private void handlePlaylistLoaded(Playlist playlist, String fileName) {
        if (playlist != null) {
            Intent i = new Intent();

            i.setAction(Audio594667_PlaylistManager.getPrefix() + BROADCAST_PLAYLIST_LOADED);    // Action must match the filter in the receiver (or no intent received)
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Later EXPAND and SAVE requests act on this playlist.
            currentPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, fileName);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            localBroadcastManager.sendBroadcast(i);
        }
    }

    protected void handlePlaylistNotLoaded(String fileName) {
        Intent i = new Intent();

        i.setAction(Audio594667_PlaylistManager.getPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart; it stays
        // LOADING when the loader was cancelled.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, fileName);

        localBroadcastManager.sendBroadcast(i);
    }

    protected void handlePlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();

            i.setAction(Audio594667_PlaylistManager.getPrefix() + BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the one that was expanded, so a later SAVE writes the
            // expanded version.
            currentPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            localBroadcastManager.sendBroadcast(i);
        }
    }
}
