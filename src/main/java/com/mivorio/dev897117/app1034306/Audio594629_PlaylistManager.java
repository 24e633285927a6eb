/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work in onHandleIntent from the intent action. Each step records a PlaylistStatus
 * in a volatile field and in private shared preferences, so static helpers such as readStatus and
 * isExpanding can query progress from any context. Loading reads a file through a
 * Playlist.PlaylistLoader, rejects it when older than the requested max age and stores it in the
 * static currentPlaylist. Expanding builds a new playlist from four string-array resources plus
 * the current playlist's metadata, replaces currentPlaylist and may save it, and saving writes
 * currentPlaylist to a file. Results go out as local broadcasts, and a cancel intent is acted on
 * in onStartCommand by flagging the active loader and expander.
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
 * An {@link IntentService} subclass for loading, saving, and expanding playlists.
 * The current status is kept in the shared preferences named by {@link #getPrefix()}
 * and results are sent as local broadcasts.
 */
public class Audio594629_PlaylistManager extends IntentService {

    /**
     * Request actions matched in onHandleIntent; CANCEL is acted on in onStartCommand instead, so
     * it takes effect without waiting behind a queued request.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev897117.app1034306.Audio594629.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev897117.app1034306.Audio594629.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev897117.app1034306.Audio594629.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev897117.app1034306.Audio594629.PlaylistManager.action.EXPAND";

    /**
     * FILENAME is read from requests and also echoed in outgoing broadcasts; STATUS carries a
     * PlaylistStatus name in the NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";


    /**
     * Results are sent through LocalBroadcastManager only, so receivers must register with the
     * same in-process manager. ERROR covers failures and cancellations of all three actions.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev897117.app1034306.Audio594629.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev897117.app1034306.Audio594629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev897117.app1034306.Audio594629.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev897117.app1034306.Audio594629.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev897117.app1034306.Audio594629.PlaylistManager.broadcast.ERROR";

    /**
     * Assigned in onCreate; every broadcast in this class goes through it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;


    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue drains; later expand and save requests read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Hold whichever task is current so that a cancel request and onDestroy can reach it; each
     * load, save or expand replaces them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio594629_PlaylistManager() {
        super("Audio594629_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     * A max age of 0 disables the staleness check.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service class.
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio594629_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Passing 0 overrides the 24-hour default that onHandleIntent applies when this extra is
        // absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns null on cancel, failure, staleness or a missing file, after setting a status that
     * says which; on success it sets FRESH and notifies AudioService. The loader is stored in the
     * field before load runs so a concurrent cancel can mark it.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before loading, so the age is measured from the start of the request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load leaves the status at LOADING here; onHandleIntent then sets
                // CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long age_millisecs = now - loader.timestamp; // NB: could be negative if the clock was changed.
                // Example: with a max age of 86,400,000 ms, a file stamped 90,000,000 ms before
                // now is STALE, and so is any negative age; a max age of 0 skips this check.
                if (max_age_millisecs > 0 && (age_millisecs < 0 || age_millisecs > max_age_millisecs)) {
                    // Too old.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // read is reached only for loads that passed the cancel, failure and age checks.
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);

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
     * In-memory copy of the persisted status; sendError and the NOT_LOADED broadcast read it, so
     * setStatus must come before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Reads the persisted status, so it works while the service is not running and reflects the
     * last value written, even one left by a killed process; UNKNOWN when nothing is stored.
     */
    static PlaylistStatus readStatus (ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusBlob = context.getSharedPreferences(
                getPrefix(), Context.MODE_PRIVATE);
        if (statusBlob != null && statusBlob.contains("STATUS")) {
            // valueOf needs the stored string to be the name of a current PlaylistStatus constant.
            status = PlaylistStatus.valueOf(statusBlob.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Also serves as the shared preferences file name for the stored status.
     */
    public static String getPrefix () {
        return "com.mivorio.dev897117.app1034306.Audio594629.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without writing; otherwise the status goes SAVING, then SAVED with a saved broadcast, or
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(playlistFileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(Audio594629_PlaylistManager.this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(playlistFileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendError(playlistFileName, null);
            }
        }
    }

    private void sendPlaylistSaved(String playlistFileName) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * commit writes synchronously, so once this returns, readStatus from any context sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", this.status);
    }

    /**
     * Every caller in this class passes the key "STATUS", the one readStatus looks up.
     */
    private void putStatus(String extra_status, PlaylistStatus status) {
        // Store the status for later retrieval, e.g. if the app is
        // killed in a cancelled state and restarted.
        SharedPreferences statusBlob = getSharedPreferences(
                getPrefix(), Context.MODE_PRIVATE);
        if (statusBlob != null) {
            SharedPreferences.Editor statusEditor = statusBlob.edit();
            if (statusEditor != null) {
                statusEditor.putString(extra_status, status.name());
                statusEditor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must check
     * that they are present.
     */
    private void sendError(String playlistFileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }


    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both helpers read the persisted status, so a value left behind by an interrupted process
     * stays until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
        public void onDestroy() {

        // While saving, the loader is left alone so the write is not cut short; otherwise a
        // pending or running load is marked cancelled, and an active expander is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state  = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so even an invalid request passes
                // through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when the request carries no max
                // age.
                long MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000L; // 24 hours in ms
                final long playlist_max_age_millisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(playlistFileName, null);
                    return;
                }
                final Playlist playlist =
                        loadPlaylist(playlistFileName, playlist_max_age_millisecs);
                // Checked after loading because a cancel can arrive at any point; any of the three
                // flags turns the result into CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(playlistFileName, null);
                    return;
                }

                // currentPlaylist is set before the broadcast, so receivers calling
                // getCurrentPlaylist see the new playlist.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    // The status extra holds STALE, NOT_FOUND or ERROR_LOADING, as set in
                    // loadPlaylist, so receivers can tell why nothing was loaded.
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs a playlist that an earlier load or setCurrentPlaylist has
                // stored.
                Playlist playlist = currentPlaylist; // The playlist to be expanded.
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Missing ids default to 0, which is not a resource id, so callers must supply
                    // all four arrays for getStringArray to succeed.
                    int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test, so with the flag set, savePlaylist then
                    // rejects it with ERROR_SAVING.
                    boolean save_after_expanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();

                        if (resources != null) {
                            // The expanded playlist keeps the source playlist's id and title; the
                            // metadata below is copied over, and the tracks come from the four
                            // arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.title);

                            if (expander != null) {
                                String[] audioFiles =
                                        resources.getStringArray(playlistFilesResId);
                                String[] titles =
                                        resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.link = playlist.link;

                                expandedPlaylist =
                                        expander.expand(audioFiles, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrived during expand discards the result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // EXPANDED is set and broadcast before any save, which then moves the
                        // status on to SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }

                        if (save_after_expanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither filename nor
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                    // Saves whatever the last load, expand or setCurrentPlaylist left in
                    // currentPlaylist.
                    setStatus(PlaylistStatus.SAVING);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    savePlaylist(currentPlaylist, filename);
                }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy; super is still called below, so the cancel intent
                // is queued as well and ignored by onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
