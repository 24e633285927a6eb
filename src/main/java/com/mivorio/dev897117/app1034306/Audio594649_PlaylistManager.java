/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A successful load or expansion stores the
 * playlist in the static currentPlaylist. Later EXPAND and SAVE requests work on that playlist,
 * even in a new service instance, so a load or expansion must succeed first. Every status change
 * is kept in a field and also written to a private SharedPreferences file, so the static
 * readStatus helpers can query progress from other components. CANCEL is acted on in
 * onStartCommand on the main thread, which sets flags that the worker checks after loading or
 * expanding.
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

public class Audio594649_PlaylistManager extends IntentService {

    // Actions
    private static final String ACTION_LOAD = "com.mivorio.dev897117.app1034306.Audio594649.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev897117.app1034306.Audio594649.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev897117.app1034306.Audio594649.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev897117.app1034306.Audio594649.PlaylistManager.action.CANCEL";

    // Intent extras
    private static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast names
    public static final String BROADCAST_ERROR = "com.mivorio.dev897117.app1034306.Audio594649.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_SAVED = "com.mivorio.dev897117.app1034306.Audio594649.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_LOADED = "com.mivorio.dev897117.app1034306.Audio594649.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev897117.app1034306.Audio594649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = "com.mivorio.dev897117.app1034306.Audio594649.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Broadcast extras
    private static final String EXTRA_STATUS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";

    // Shared preferences file and name prefix
    private static final String PREF_BASE = "com.mivorio.dev897117.app1034306.Audio594649.PlaylistManager";
    private static final String PREFIX = "com.mivorio.dev897117.app1034306.Audio594649.PlaylistManager.";

    // Persistent values
    private static final String STATUS = "STATUS";

    /**
     * Assigned in onCreate; every send method depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Only onStartCommand writes it, and only to true, so it stays set for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it survives the service stopping itself once its queue is empty. The next EXPAND
     * or SAVE in a fresh instance still finds it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy cancel these on the main thread while the
     * worker thread creates and runs them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so teardown does not abort a save. A
        // load is cancelled by setting its state field directly.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, with no status change and no broadcast.
        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra gives 86,400,000 ms (24 hours). createLoadIntent passes 0, which
            // turns the age check off.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

            // For a null filename the error broadcast has no filename extra; for an empty one it
            // carries the empty string.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // A cancel beats any loaded result, so a playlist read just before the cancel is
            // dropped. This check also catches a loader cancelled mid-load, for which loadPlaylist
            // returns null with the status still LOADING.
            if (isCancelled() || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            // On null the status already holds the reason (STALE, NOT_FOUND or ERROR_LOADING), and
            // the not-loaded broadcast passes it on.
            if (playlist != null) {
                sendLoadedBroadcast(playlist, filename);
            } else {
                sendNotLoadedBroadcast(filename);
            }
        }

        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local, so the same playlist is used throughout even if
            // setCurrentPlaylist runs meanwhile.
            final Playlist unexpandedPlaylist = currentPlaylist;

            if (unexpandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }

            final String unexpandedPlaylistId = unexpandedPlaylist.id;
            Playlist expandedPlaylist = null;

            // Each id goes straight to getStringArray, so the caller must supply all four; a
            // missing extra becomes 0.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the boolean extra set to true and a filename that is not empty. A null
            // filename still passes here and is then rejected by savePlaylist with ERROR_SAVING.
            final boolean saveExpandedPlaylist = !"".equals(expandedPlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (isCancelled()) {
                // No expansion and no further report
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, unexpandedPlaylist.id);
                return;
            } else if (unexpandedPlaylist != null) {
                final Resources res = this.getResources();

                if (res != null) {
                    // Kept in the field so that a CANCEL or onDestroy can stop it while expand
                    // runs on this thread.
                    playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);

                    if (playlistExpander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] types = res.getStringArray(typesResId);

                        // Metadata that the constructor does not take is copied over from the
                        // unexpanded playlist.
                        playlistExpander.description = unexpandedPlaylist.description;
                        playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
                        playlistExpander.author = unexpandedPlaylist.author;
                        playlistExpander.link = unexpandedPlaylist.link;
                        expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
                    }
                }
            }

            // A cancel during expand wins over any playlist it built.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, unexpandedPlaylistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService gets the unexpanded playlist before the broadcast.
                // sendExpandedBroadcast then makes the expanded one current, so the save below and
                // any later SAVE or EXPAND use it.
                AudioService.onPlaylistExpanded(unexpandedPlaylist);

                sendExpandedBroadcast(expandedPlaylist, unexpandedPlaylistId);

                if (saveExpandedPlaylist) {
                    // The status moves on to SAVING, then SAVED or ERROR_SAVING, replacing
                    // EXPANDED; receivers get the expanded broadcast and then a saved or error
                    // one.
                    savePlaylist(expandedPlaylist, expandedPlaylistFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, unexpandedPlaylistId);
                return;
            }
        }

        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever is current. With no current playlist the result is ERROR_SAVING plus
            // an error broadcast.
            savePlaylist(currentPlaylist, filename);
        }

        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService calls this on the main thread before queuing the intent, so a cancel takes
        // effect while the worker is still busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Asks the system to stop the service; the resulting onDestroy repeats the
            // cancellation of any loader or expander still pending or running.
            stopSelf();
        }
        // super queues the intent for onHandleIntent, where CANCEL does nothing more.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled() {
        return cancelled;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, fails before any loader is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Held in the field so that onDestroy can see it; onDestroy skips cancelling it while the
        // status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) return;

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        // The status is stored under the single key STATUS as the enum's name, in a file private
        // to the app.
        final SharedPreferences pref = this.getSharedPreferences(PREF_BASE, Context.MODE_PRIVATE);
        if (pref == null) return;

        final SharedPreferences.Editor editor = pref.edit();
        if (editor == null) return;

        editor.putString(key, status.name());
        // commit writes synchronously on the calling worker thread before returning.
        editor.commit();
    }

    /**
     * Keeps the in-memory status and the stored status in step. The static readStatus reads only
     * the stored one.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS, newStatus);
    }

    /*
     * Broadcast Intents
     */

    private void sendErrorBroadcast(final String filename, final String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a load error from a cancelled expansion. The
        // filename and playlist id are added only when they are not null.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file with any timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(Audio594649_PlaylistManager.ACTION_LOAD, null, context, Audio594649_PlaylistManager.class);
        intent.putExtra(Audio594649_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio594649_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Each load replaces the field, so a cancel reaches the most recent loader.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return null;
        Playlist playlist = null;

        try {
            // Time is taken before loading. Example: currentTime 5,000,000 and timestamp 1,000,000
            // give an age of 4,000,000 ms, which is within the 24-hour default, so the file is
            // read. A timestamp after currentTime gives a negative age and the file counts as
            // STALE.
            final long currentTime = System.currentTimeMillis();
            playlistLoader.load(this, filename);

            if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            // After a cancel this returns with the status left unchanged, which the caller treats
            // as cancelled.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return null;

            final long ageMillis = currentTime - playlistLoader.timestamp;

            // A positive max age rejects files that are older (or dated in the future)
            if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                // The playlist stays null, so the caller sends the not-loaded broadcast with
                // status STALE.
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = playlistLoader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService receives the playlist before sendLoadedBroadcast makes it current.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void sendLoadedBroadcast(Playlist playlist, String filename) {
        if (playlist == null) return;

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist changes only when a loaded broadcast is actually sent.
        setCurrentPlaylist(playlist);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendNotLoadedBroadcast(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn from the status why nothing was loaded.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendExpandedBroadcast(Playlist playlist, String unexpandedPlaylistId) {
        if (playlist == null) return;

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        // Carries the expanded playlist's id and no filename.
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. It reads only the stored value, so it
     * works from any Activity or Service even when no instance of this service is running.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = ctx.getSharedPreferences(PREF_BASE, Context.MODE_PRIVATE);

        if (pref != null && pref.contains(STATUS)) {
            final String statusName = pref.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Because these read the stored status, they reflect the last step recorded by any service
     * instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * IntentService requires a no-argument constructor; the string names its worker thread.
     */
    public Audio594649_PlaylistManager() {
        super("Audio594649_PlaylistManager");
    }

}
