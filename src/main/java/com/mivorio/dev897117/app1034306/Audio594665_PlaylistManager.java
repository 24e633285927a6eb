/*
 * Runs playlist load, save and expand requests, one at a time on the IntentService worker thread.
 * It reports each outcome through LocalBroadcastManager broadcasts. Each step sets a status that
 * is kept in the status field and persisted to SharedPreferences, so other components can query it
 * with readStatus and its helpers. The static currentPlaylist links the requests: a load sets it,
 * a save writes it out, and an expand needs it and then replaces it. So a load, or
 * setCurrentPlaylist, must come before save or expand. Cancel requests are handled in
 * onStartCommand, on the main thread, so they can reach a loader or expander while it is running.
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

public class Audio594665_PlaylistManager extends IntentService {
    /**
     * Replaced on every load and every save; volatile because onStartCommand and onDestroy read it
     * on the main thread while the worker thread assigns it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Copy of the persisted status, kept so broadcasts can add its name as EXTRA_STATUS without
     * reading preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Set once a cancel request has arrived
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it outlives this service instance while the process lives; only a successful
     * uncancelled load, a successful expansion or setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;

    public Audio594665_PlaylistManager() {
        super("Audio594665_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Status is persisted here so readStatus can report it to callers holding only a
     * ContextWrapper.
     */
    public static final String PREFS_NAME = "com.mivorio.dev897117.app1034306.Audio594665.PlaylistManager";
    public static final String STATUS_KEY = "STATUS";

    public static final String ACTION_PREFIX =
            "com.mivorio.dev897117.app1034306.Audio594665.PlaylistManager.";
    public static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    // Intent action that cancels a load or expansion in progress.
    public static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast actions are built as ACTION_PREFIX + "broadcast.", so this prefix matches both
     * request and broadcast actions, but not the extras, which use EXTRA_PREFIX.
     */
    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    private static final String EXTRA_PREFIX =
            "com.mivorio.dev897117.app1034306.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    // Resource ids (integers) of the string arrays used to
    // expand the playlist.
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    // Boolean value which controls whether a playlist should be automatically
    // saved after it is expanded.
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String broadcastActionPrefix =
            ACTION_PREFIX + "broadcast.";
    // Successfully loaded broadcast
    public static final String BROADCAST_PLAYLIST_LOADED =
            broadcastActionPrefix + "PLAYLIST_LOADED";
    // Unable to load for any reason
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            broadcastActionPrefix + "PLAYLIST_NOT_LOADED";
    // Successfully expanded broadcast
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            broadcastActionPrefix + "PLAYLIST_EXPANDED";
    // Successfully saved broadcast
    public static final String BROADCAST_PLAYLIST_SAVED =
            broadcastActionPrefix + "PLAYLIST_SAVED";
    // Error broadcast
    public static final String BROADCAST_ERROR =
            broadcastActionPrefix + "ERROR";

    /**
     * Returns UNKNOWN when the preferences are unavailable or the key was never written; stored
     * names come only from putStatus via name(), so valueOf gets back a real constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(settings != null && settings.contains(STATUS_KEY)) {
            String statusName = settings.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * A zero max age makes loadPlaylist accept a saved copy of any age; intents built without this
     * extra get the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio594665_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A MAX_AGE_MILLISECS of zero disables the age check
        // of the saved playlist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any broadcast is sent, which holds because onCreate runs before the
        // first onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a load or expansion still in progress.
        if(status != PlaylistStatus.SAVING) {
            if(this.loader != null) {
                if(loader.isPending()||loader.isRunning())
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(this.expander != null) {
            if(expander.isPending() || expander.isRunning())
                this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here in arrival order, so a save or expand queued after a
        // load sees the currentPlaylist that load set.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.
                        getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 86400000 ms, i.e. 24 hours.
                long maxAgeMillis = intent.
                        getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000L);
                // Fail if no filename.
                if (filename == null || filename.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist thisPlaylist =
                            loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins even when a playlist was read. The cancelled flag is never
                    // cleared here, so it stays set for the rest of this service instance.
                    if (cancelled || (this.loader != null &&
                            this.loader.isCancelled()) ||
                            (this.expander != null &&
                                    this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (thisPlaylist != null) {
                        if (thisPlaylist != null) {
                            // Broadcast playlist successfully loaded
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only here on the load path, after the
                            // cancellation check has passed.
                            currentPlaylist = thisPlaylist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // Broadcast playlist not loaded
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, e.g. STALE when the saved copy was
                        // too old or NOT_FOUND when the file was missing.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.
                        getStringExtra(EXTRA_FILENAME);
                // With no playlist loaded yet, currentPlaylist is null and savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                // The playlist is read once here, so later assignments to currentPlaylist do not
                // affect this expansion.
                Playlist thisPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;

                if (thisPlaylist != null) {
                    playlistId = thisPlaylist.id;

                    // All four ids must be supplied; the 0 default is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.
                            getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.
                            getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.
                            getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.
                            getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.
                            getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving after expanding.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.
                                getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Check whether cancel called before expanding started
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thisPlaylist.id);
                        return;
                    } else {
                        if (thisPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander starts from the id and title; description, link,
                                // author and image URL are copied over so the built playlist keeps
                                // the original metadata.
                                expander = new Playlist.PlaylistExpander(thisPlaylist.id, thisPlaylist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    expander.description = thisPlaylist.description;
                                    expander.link = thisPlaylist.link;
                                    expander.author = thisPlaylist.author;
                                    expander.imageUrl = thisPlaylist.imageUrl;
                                    expandedPlaylist = expander.expand(files,
                                            titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                }

                // A cancel during expand() overrides any result, and currentPlaylist keeps the
                // unexpanded playlist.
                if (thisPlaylist != null && this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the playlist as it was before expansion, since
                        // currentPlaylist is replaced only below.
                        AudioService.onPlaylistExpanded(thisPlaylist);

                        // Broadcast expanded playlist
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            localBroadcastManager.sendBroadcast(i);
                        }

                        if(saveAfterExpanding) {
                            // This is the same extra read above, so a save happens only if the
                            // flag was read under the non-empty filename check.
                            String filename = intent.
                                    getStringExtra(EXTRA_FILENAME);
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Also reached when no playlist was loaded; playlistId is then null, so
                        // the error broadcast carries no playlist id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
        }
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, which lets a cancel
     * reach work already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Read by onHandleIntent after a load returns and before an expansion starts.
                cancelled = true;

                // Cancel a load or expansion in progress.
                if(this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(this.expander != null)
                    this.expander.cancel();

                // stopSelf() leads to onDestroy, which repeats the cancellation. The cancel intent
                // is still passed to super below, but onHandleIntent has no branch for its action.
                stopSelf();
            }
        }

        // super.onStartCommand queues the intent for onHandleIntent and returns IntentService's
        // start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A new loader is stored in the field before load so a cancel can reach it. Age is measured
     * from the load start time: with the one-day limit, a copy saved 3600000 ms earlier gives age
     * 3600000, which is within the limit, so it is read and marked FRESH. A copy saved two days
     * earlier, or with a timestamp later than the start, is marked STALE and null is returned
     * unless maxAgeMillis is 0 or below. If the loader was cancelled, the status stays LOADING and
     * null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (null != this.loader) {
            try {
                long load_start_time = java.lang.System.currentTimeMillis();

                // if playlist config saved locally, then load and check age
                this.loader.load(this, filename);
                if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = load_start_time - this.loader.timestamp;

                    // Check playlist age for a valid positive maxAgeMillis
                    if (maxAgeMillis <= 0 || (age >= 0 &&
                            age <= maxAgeMillis)) {
                        playlist = this.loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before IOException because FileNotFoundException is its
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * failure starts true, so a null playlist, an empty or null filename, or an IOException all
     * end in ERROR_SAVING plus an error broadcast. The loader field is replaced by one that wraps
     * the playlist, which onDestroy leaves alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean failure = true;

        if(playlist != null) {
            if (filename != null && !filename.equals("")) {
                setStatus(PlaylistStatus.SAVING);
                this.loader = new Playlist.PlaylistLoader(playlist);
                if(loader == null)
                    return;
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    failure = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if(failure) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first so a broadcastError right after reports the new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a readStatus call after setStatus returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Every error broadcast uses the same action, and receivers tell the cases apart by
     * EXTRA_STATUS, such as ERROR_LOADING, CANCELLED_EXPANDING or ERROR_SAVING.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }
}
