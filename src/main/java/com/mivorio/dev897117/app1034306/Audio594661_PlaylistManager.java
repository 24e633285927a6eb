/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in
 * a volatile field and in private shared preferences, so other components can query progress
 * through the static readStatus helpers without holding the service. The playlist most recently
 * loaded or expanded is kept in a static field; expanding and saving both act on it, so a load or
 * a setCurrentPlaylist call must come first. Cancel intents are caught in onStartCommand on the
 * main thread before they are queued, and flag the running loader or expander.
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

public class Audio594661_PlaylistManager extends IntentService
{
    // Loads, expands and saves playlists
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Written on the main thread by a cancel intent and read on the worker thread, hence volatile;
     * nothing in this class resets it, so once set, every later load or expansion handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on each expansion and kept so onStartCommand and onDestroy can cancel it from the
     * main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last value setStatus wrote; broadcastPlaylistNotLoaded and broadcastError send
     * its name in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only assigned in onCreate, so the broadcast methods depend on onCreate having run, which
     * Android guarantees before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Preference key under which setStatus stores the enum name and readStatus looks it up.
     */
    private final static String STATUS = "STATUS";

    /**
     * Shared by the instance writes in putStatus and the static reads in readStatus; both must use
     * this name to see the same status.
     */
    static final String SHARED_PREFS_NAME = "com.mivorio.dev897117.app1034306.Audio594661.PlaylistManager";

    /**
     * Load, expand and save are handled in order on the worker thread in onHandleIntent; cancel is
     * acted on in onStartCommand instead.
     */
    static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev897117.app1034306.Audio594661.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev897117.app1034306.Audio594661.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev897117.app1034306.Audio594661.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev897117.app1034306.Audio594661.PlaylistManager.action.CANCEL";

    /**
     * All of these are sent with CATEGORY_DEFAULT through LocalBroadcastManager, so only receivers
     * in this process see them.
     */
    static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev897117.app1034306.Audio594661.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1034306.Audio594661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1034306.Audio594661.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev897117.app1034306.Audio594661.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = "com.mivorio.dev897117.app1034306.Audio594661.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";
    /**
     * In milliseconds; a value of 0 or less turns off the age check in loadPlaylist, and
     * onHandleIntent uses one day when the extra is absent.
     */
    static final String EXTRA_MAX_AGE = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * These four hold ids of string-array resources; a missing extra reads as 0, which is not a
     * valid resource id, so getStringArray fails unless all four are supplied.
     */
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not empty.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so it outlives each service instance; broadcastPlaylistLoaded and
     * broadcastPlaylistExpanded replace it, and the expand and save actions read it.
     */
    private static Playlist loadedPlaylist;

    public Audio594661_PlaylistManager()
    {
        super("Audio594661_PlaylistManager");
    }

    /**
     * Matches the start of the action constants, which add "action." or "broadcast." after it.
     */
    public static String getPrefix()
    {
        return "com.mivorio.dev897117.app1034306.Audio594661.PlaylistManager.";
    }

    /**
     * The intent names this class explicitly, so it reaches only this service.
     */
    static Intent createLoadIntent(Context context, String path)
    {
        // A maximum age of 0 loads the playlist however old it is
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio594661_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, path);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * The field is updated before preferences so a broadcast sent right after uses the new status;
     * commit() writes synchronously, so readStatus sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus(STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS))
        {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Like isExpanding and isSavingOrExpanding, this reads preferences rather than the field, so
     * it works from any component with a context, and the last status written is still reported
     * after the service stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Null until a load or expansion succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Lets callers supply the playlist that the expand and save actions will use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier intent; the cancel intent is still passed to super
        // and later reaches onHandleIntent, which ignores it.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                // Stop whatever the playlist file and the expander are doing
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf() with no start id stops the service even if other intents are queued;
                // onDestroy then cancels anything still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Stop loading or expanding the playlist file (a running save is left to finish)
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // The expander is cancelled whatever the status, unlike the loader.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String path = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMs =
                        intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000L);
                // A null or empty path never reaches loadPlaylist; it ends as ERROR_LOADING, with
                // no filename in the error broadcast.
                if (path != null && !"".equals(path))
                {
                    final Playlist playlist = loadPlaylist(path, maxAgeMs);
                    // The expander test looks at whatever expander an earlier expansion left, so a
                    // load that follows a cancelled expansion is reported as CANCELLED_LOADING
                    // too.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled()))
                        {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                    }
                    else if (playlist != null)
                    {
                        // loadPlaylist has already set FRESH; this broadcast also makes the
                        // playlist the current one.
                        broadcastPlaylistLoaded(path, playlist);
                    }
                    else
                    {
                        // The broadcast status is whatever loadPlaylist left, such as STALE or
                        // NOT_FOUND, or still LOADING if the read was cancelled without an
                        // exception.
                        broadcastPlaylistNotLoaded(path);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expand playlist
                // Start with loaded playlist
                // Use files, titles, descriptions and track_types in intent
                Playlist expandedPlaylist = null;
                // If nothing has been loaded yet, the branch ends as ERROR_EXPANDING with neither
                // path nor id in the error broadcast.
                Playlist playlist = loadedPlaylist;
                String playlistId = "";
                boolean saveAfterExpanding = false;
                String path = "";
                if (playlist != null)
                {
                    playlistId = playlist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    path = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null path with the flag set still asks for a
                    // save, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(path) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the work entirely.
                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        // Retrieve the filenames, titles, descriptions and track types of the items to add
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander is built from the id and title alone; the other
                            // metadata is copied onto it just before expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Add items to the loaded playlist
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.link = playlist.link;
                                playlistExpander.author = playlist.author;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Catches a cancel that arrived from the main thread while expand was running.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Let the service know that the loaded playlist was expanded
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding)
                        {
                            // Status then moves from EXPANDED through SAVING to SAVED or
                            // ERROR_SAVING, each with its own broadcast.
                            savePlaylist(expandedPlaylist, path);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                // savePlaylist sets SAVING again; a missing current playlist or path makes it end
                // as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String path = intent.getStringExtra(EXTRA_FILENAME);

                // Save modified playlist to supplied path
                // Save loaded playlist
                savePlaylist(loadedPlaylist, path);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    // Loads a playlist using the given file as the definition of the playlist
    private Playlist loadPlaylist(String path, long maxAgeMilliSecs)
    {
        Playlist playlist = null;

        // A new loader is made for each load and kept in the field so a cancel from the main
        // thread can reach it.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null)
        {
            try
            {
                // Taken before load runs, so the time spent loading is not counted in the age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, path);
                // A cancelled read returns null and leaves the status unchanged; a failed one
                // sets ERROR_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
                {
                    long ageMilliSecs = now - playlistFile.timestamp;
                    // With a maximum of 86,400,000 ms, a file stamped 90,000,000 ms ago is
                    // 3,600,000 ms over and ends as STALE with null returned; a timestamp in the
                    // future gives a negative age and is STALE too; a maximum of 0 skips the test.
                    if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistFile.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String path)
    {
        // Each exit of this method sets a final status of SAVED or ERROR_SAVING and sends the
        // matching broadcast, apart from the null-loader return below.
        if (playlist == null || path == null || "".equals(path))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Convert playlist to local playlist file
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null)
        {
            return;
        }
        try
        {
            // Success returns at once; an IOException falls through to the error status below.
            playlistFile.save(this, path);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(path);
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(path, null);
    }

    private void broadcastPlaylistLoaded(String path, Playlist playlist)
    {
        if (playlist != null)
        {
            Intent i = new Intent();
            i.setAction(ACTION_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so receivers calling getCurrentPlaylist see this playlist. A null
            // playlist sends nothing.
            loadedPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, path);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // LocalBroadcastManager delivers asynchronously on the main thread, so receivers run
            // after this method has returned.
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistNotLoaded(String path)
    {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, path);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent i = new Intent();
            i.setAction(ACTION_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the current playlist is replaced before the broadcast is sent, and
            // a null playlist sends nothing.
            loadedPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistSaved(String path)
    {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, path);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The status is always included; the path and id are added only when not null, so receivers
     * then get null from getStringExtra.
     */
    private void broadcastError(String path, String playlistId)
    {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (path != null) i.putExtra(EXTRA_FILENAME, path);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }
}
