/*
 * Runs playlist loading, expanding and saving as queued background jobs and reports each outcome
 * by local broadcast. Intents arrive first through onStartCommand on the main thread, where a
 * CANCEL action sets the cancelled flag and at once marks the current loader and expander
 * cancelled. LOAD, EXPAND and SAVE intents are then handled one at a time in onHandleIntent. Each
 * job moves the status through setStatus, which also writes it to shared preferences so the static
 * readStatus helpers can report progress to other components. The last loaded or expanded playlist
 * is kept in a static field that EXPAND and SAVE work from, so a LOAD must succeed before either
 * has a playlist to act on.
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

public class Audio594651_PlaylistManager extends IntentService
{
    /**
     * Static, so it is shared across service instances and outlives each one; set after a
     * successful load or expansion and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist = null;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Volatile because it is written on the worker thread in onHandleIntent and read on the main
     * thread in onDestroy; the static helpers read the persisted copy instead of this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by ACTION_CANCEL and read on the worker thread; nothing resets it, so
     * it holds for the rest of this service instance.
     */
    private volatile boolean cancelled = false;
    /**
     * Loader and expander keep the most recent job so that a cancel or onDestroy can reach one
     * that is still running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    public Audio594651_PlaylistManager() {
        super("Audio594651_PlaylistManager");
    }


    /**
     * Shared prefix for action and broadcast names; ACTION_SAVE and BROADCAST_ERROR are built from
     * it during static initialisation.
     */
    public static String getPrefix() {
        return "com.mivorio.dev897117.app1034306.Audio594651.PlaylistManager.";
    }

    private static final String SAVED_STATUS_KEY = "STATUS";


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A loader still pending or running is marked cancelled unless the status is SAVING, so a
        // save underway at shutdown is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    /**
     * Updates the in-memory status and persists it under SAVED_STATUS_KEY, so readStatus sees each
     * transition.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SAVED_STATUS_KEY, status);
    }


    /**
     * Reads the persisted status rather than the field, so any component with a context can call
     * it; a missing key or missing preferences gives UNKNOWN, and a stored name matching no
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "com.mivorio.dev897117.app1034306.Audio594651.PlaylistManager", MODE_PRIVATE
        );
        if ((sharedPrefs != null) && sharedPrefs.contains(SAVED_STATUS_KEY)) {
            String statusStr = sharedPrefs.getString(SAVED_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }


    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    /**
     * Uses commit, which writes synchronously, so the status is stored before the job goes on and
     * readers in other components see the latest value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(
            "com.mivorio.dev897117.app1034306.Audio594651.PlaylistManager", MODE_PRIVATE
        );
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }


    public static final String
        ACTION_LOAD = "com.mivorio.dev897117.app1034306.Audio594651.PlaylistManager.action.LOAD";


    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
     * limit is positive.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio594651_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    /**
     * Returns the loaded playlist, or null when loading is cancelled, fails, finds no file or
     * finds it stale; every case except cancellation records its own status, which onHandleIntent
     * then broadcasts. The current time is taken before loading, so the age is measured from the
     * start of the call.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader == null) {
            return playlist;
        }
        PlaylistStatus newStatus;
        try {
            long timeNowMillisecs = System.currentTimeMillis();
            loader.load(this, filename);
            // If the loader is cancelled, null is returned and status keeps its current value;
            // an error reported without throwing sets ERROR_LOADING.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // check that the loaded file hasn't gone stale
                long ageMillisecs = timeNowMillisecs - loader.timestamp;
                // With a limit of 86,400,000 ms and a file stamped 90,000,000 ms before now, the
                // age exceeds the limit and STALE is set; a negative age, from a timestamp later
                // than now, is also treated as stale.
                if ((maxAgeMillisecs > 0L) && ((ageMillisecs < 0L) || (ageMillisecs > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService receives the playlist here, before onHandleIntent stores it in
                // loadedPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        } catch (FileNotFoundException ex) {
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException ex) {
            ex.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(newStatus);
        return playlist;
    }


    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }


    public static final String
        ACTION_CANCEL = "com.mivorio.dev897117.app1034306.Audio594651.PlaylistManager.action.CANCEL";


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
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME");
            // When the extra is absent the limit is 86,400,000 ms, one day; createLoadIntent
            // always supplies 0.
            final long maxAgeMillisecs = intent.getLongExtra(
                "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L
            );
            Playlist playlist = null;
            // A null or empty filename ends the job at once with ERROR_LOADING, and no loader is
            // created.
            if ((filename != null) && (!"".equals(filename))) {
                playlist = loadPlaylist(filename, maxAgeMillisecs);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Cancellation takes priority over any result: the loader may have returned a playlist
            // before the flag was set, and an expander left from an earlier expansion also counts
            // if it was cancelled.
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev897117.app1034306.Audio594651.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // The not-loaded broadcast carries the status that loadPlaylist set, such as
                // NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell the causes apart.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev897117.app1034306.Audio594651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }


        else if ("com.mivorio.dev897117.app1034306.Audio594651.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist from the last successful load or expansion; with
            // none, it ends with ERROR_EXPANDING.
            Playlist playlist = loadedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String loadedPlaylistId = playlist.id;
            // Each id names a string array resource; the four arrays are passed together to
            // expand.
            final int filesResId = intent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME");
            // A null filename passes this test, since only the empty string is rejected;
            // savePlaylist then reports ERROR_SAVING for it.
            final boolean saveAfter = (
                (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
            );
            Playlist expandedPlaylist = null;
            if (cancelled) {
                // early return: the checks below would report a second time
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        expander.author = playlist.author;
                        expander.link = playlist.link;
                        // The expander starts from the loaded playlist's id, title, description,
                        // image, author and link, and expand adds the resource arrays to it.
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after expansion so that a cancel arriving mid-run reports
            // CANCELLED_EXPANDING instead of a result.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev897117.app1034306.Audio594651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one, so a later SAVE writes the
                    // expanded form.
                    loadedPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfter) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, loadedPlaylistId);
            }
        }


        else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist was last loaded or expanded; savePlaylist reports
            // ERROR_SAVING when there is none or the filename is missing.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME"));
        }
    }


    /**
     * Writes the playlist through a loader built around it, then reports SAVED, or ERROR_SAVING
     * with the filename for a null or empty argument or an IOException. The loader field is
     * replaced, so onDestroy sees this save and, with the status at SAVING, leaves it running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev897117.app1034306.Audio594651.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * This is built through getPrefix() at class initialisation and has the same form as
     * ACTION_LOAD, with SAVE in place of LOAD.
     */
    private static final String
        ACTION_SAVE = getPrefix() + "action.SAVE";


    /**
     * Sent for every failed or cancelled job, with the status name and, when known, the filename
     * or playlist id.
     */
    public static final String
        BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
}
