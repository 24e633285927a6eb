/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's status is written to shared preferences, and each outcome is announced through local
 * broadcasts. A load reads a file through Playlist.PlaylistLoader, checks its age, and stores the
 * result in the static current playlist. Expand rebuilds that playlist from four string-array
 * resources with Playlist.PlaylistExpander, replaces it, and can then save it. CANCEL intents
 * arrive on the main thread in onStartCommand and flag the live loader or expander, so the worker
 * checks those flags after each long step.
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

public class Audio594681_PlaylistManager extends IntentService {

    /**
     * Holds the loader of the latest load or save. It is replaced on each call and read from
     * onStartCommand and onDestroy on the main thread, which is why it is volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast copy it into their STATUS extra, and onDestroy reads it to leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it is shared across service instances and with callers of getCurrentPlaylist and
     * setCurrentPlaylist. It is the input to both EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;

    public Audio594681_PlaylistManager() {
        super("Audio594681_PlaylistManager");
    }

    /**
     * A max age of 0 fails the validAge > 0 test in loadPlaylist, so the file is read whatever its
     * timestamp. The one-day default in onHandleIntent applies only when this extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Audio594681_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the read playlist, or null when the file is stale, missing, failed or cancelled.
     * Example: with validAge 86,400,000 and a file stamped 90,000,000 ms before now, age exceeds
     * the limit, giving STALE and null. A timestamp in the future gives a negative age and is also
     * STALE.
     */
    private Playlist loadPlaylist(String filename, long validAge) {
        Playlist playlist = null;
        PlaylistStatus playlistStatus = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                // Taken before load runs, so the time spent loading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (validAge > 0 && (age < 0 || age > validAge)) {
                        playlistStatus = PlaylistStatus.STALE;
                    } else {
                        playlist = loader.read(this);
                        playlistStatus = PlaylistStatus.FRESH;
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // the cancel flags and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    playlistStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }

            // If the loader ends cancelled without throwing, no status is written and the
            // caller's LOADING stays in place.
            if (playlistStatus != null) {
                setStatus(playlistStatus);
            }
        }
        return playlist;
    }

    /**
     * Reads the preferences file that putStatus writes and returns UNKNOWN when no status was ever
     * stored. Enum valueOf throws IllegalArgumentException for a stored string that names no
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev897117.app1034306.Audio594681.PlaylistManager", Context.MODE_PRIVATE);
        if (    preferences != null &&
                preferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }
        return playlistStatus;
    }

    /**
     * Every action and broadcast name is this prefix plus "action.*" or "broadcast.*", so
     * receivers must match the full joined string.
     */
    public static String getPrefix() {
        return "com.mivorio.dev897117.app1034306.Audio594681.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio594681_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Every outcome gets both a status and a broadcast. A null playlist or a null or empty name
     * fails at once with ERROR_SAVING, without creating a loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces any load loader in the field. onDestroy skips cancelling while the status is
        // SAVING, so this save is left to finish.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates both copies. Other components can see only the persisted one, through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev897117.app1034306.Audio594681.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a receiver that calls readStatus after the
                // following broadcast sees this status.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(getPrefix() + "broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            localIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * The query helpers read preferences, not the field, so they report the last status written by
     * any instance, even one no longer running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Runs on the main thread as each intent arrives, whereas onHandleIntent waits in the queue,
     * so CANCEL can reach work already in progress. The CANCEL intent still goes to super and is
     * queued, later reaching an empty branch of onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (    intent != null &&
                (getPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only to receivers registered in this process.
        localBroadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running; only a non-saving loader that is pending or running
        // is marked cancelled.
        if ( status != PlaylistStatus.SAVING ) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (    expander != null &&
                (   expander.isPending() || expander.isRunning())
                ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();

        if ((getPrefix() + "action.LOAD").equals(action)) {

            // Persisted first, so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            //--- LOAD PLAYLIST ---

            final String playlistFileName = intent
                    .getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME");
            // 1 day or less to be a valid saved file
            long validSaveTime = 24 * 60 * 60 * 1000;
            // createLoadIntent always puts 0 here, so intents built there skip the age check.
            validSaveTime = intent
                    .getLongExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", validSaveTime);

            // Loading Here
            Playlist playlist = null;
            if ( playlistFileName == null || ("".equals(playlistFileName)) ) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFileName, null);
                return;
            } else {
                playlist = loadPlaylist(playlistFileName, validSaveTime);
            }

            // Any cancel flag seen after loading turns the result into CANCELLED_LOADING plus an
            // ERROR broadcast, even when a playlist was read.
            if (    cancelled ||
                    (   loader != null &&
                        loader.isCancelled()) ||
                    (   expander != null &&
                        expander.isCancelled()
                    ) ) {
                // cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFileName, null);
                return;
            }

            if ( playlist != null ) {
                if ( playlist != null ) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before sending so receivers calling getCurrentPlaylist get this playlist.
                    loadedPlaylist = playlist;
                    localIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", playlistFileName);
                    localIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    localBroadcastManager.sendBroadcast(localIntent);
                }
            } else {
                // The STATUS extra carries what loadPlaylist wrote (STALE, NOT_FOUND or
                // ERROR_LOADING), or LOADING when it wrote nothing.
                Intent localIntent = new Intent();
                localIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS", status.name());
                localIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", playlistFileName);

                localBroadcastManager.sendBroadcast(localIntent);
            }

        } else if ((getPrefix() + "action.EXPAND").equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            //--- EXPAND PLAYLIST ---

            final Playlist lPlaylist = loadedPlaylist;

            // Expansion works on whatever the last load or setCurrentPlaylist left; with nothing
            // there, it ends in ERROR_EXPANDING.
            String playlistId = null;
            if ( lPlaylist != null ) {
                playlistId = lPlaylist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Each of the four ids defaults to 0 and must name a string array. getStringArray
            // throws Resources.NotFoundException for an id that does not, and nothing here catches
            // it.
            final int filesResId = intent
                    .getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent
                    .getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent
                    .getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent
                    .getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent
                    .getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME");
            // Saves only when the extra is true and the name is not empty. A null name passes this
            // test, and savePlaylist then reports ERROR_SAVING.
            final boolean overrideSavedFile = "".equals(filename) ? false :
                    intent
                    .getBooleanExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            // Expansion Here
            Playlist expandedPlaylist = null;
            if ( cancelled ) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, lPlaylist.id);
                return;
            } else if ( lPlaylist != null ) {
                Resources resources = getResources();
                if (resources != null) {

                    // Kept in the field so onStartCommand or onDestroy can cancel it while expand
                    // runs. The id and title pass through the constructor, and the other metadata
                    // is copied just below.
                    expander = new Playlist.PlaylistExpander(lPlaylist.id, lPlaylist.title);
                    if (expander != null) {
                        // using resources
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.author = lPlaylist.author;
                        expander.description = lPlaylist.description;
                        expander.imageUrl = lPlaylist.imageUrl;
                        expander.link = lPlaylist.link;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();

                    }
                }
            }

            // Checked after expand returns; a cancelled run discards any built playlist.
            if (    expander != null &&
                    expander.isCancelled() ) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if ( expandedPlaylist != null ) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives lPlaylist, the playlist from before expansion, and is
                // called before loadedPlaylist is replaced.
                AudioService.onPlaylistExpanded(lPlaylist);
                if ( expandedPlaylist != null ) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before sending, so receivers that call getCurrentPlaylist get the
                    // expanded playlist.
                    loadedPlaylist = expandedPlaylist;
                    localIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                    localBroadcastManager.sendBroadcast(localIntent);
                }
                if (overrideSavedFile) {
                    // Runs after the EXPANDED broadcast, so its SAVING and then SAVED or
                    // ERROR_SAVING statuses overwrite EXPANDED.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

        } else if ((getPrefix() + "action.SAVE").equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            //--- SAVE PLAYLIST ---

            final Playlist playlist = loadedPlaylist;
            final String filename = intent
                    .getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME");

            // Saves whatever loadedPlaylist holds at this moment; a null playlist or a missing
            // name ends as ERROR_SAVING inside savePlaylist.
            savePlaylist(playlist, filename);

        } else if ((getPrefix() + "action.CANCEL").equals(action)) {
            // handled in onStartCommand
        }
    }

}
