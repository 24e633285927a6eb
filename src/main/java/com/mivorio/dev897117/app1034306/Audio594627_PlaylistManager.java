/*
 * Runs playlist loading, expansion and saving as queued work on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent sends LOAD, EXPAND and SAVE
 * intents to loadPlaylist, the inline expansion code and savePlaylist. CANCEL is acted on in
 * onStartCommand so it can reach work already underway. Every state change goes through setStatus,
 * which keeps the instance field and a shared-preferences entry in step, and the static readStatus
 * helpers let other components check that entry. The result of a load or expansion is kept in the
 * static loadedPlaylist, so EXPAND and SAVE only work after a playlist has been loaded or set
 * through setCurrentPlaylist.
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

public class Audio594627_PlaylistManager extends IntentService
{
    /**
     * Action and broadcast strings contain the Audio594627 segment; the EXTRA_ keys do not, so
     * getPrefix matches only the former.
     */
    static final String ACTION_LOAD
            = "com.mivorio.dev897117.app1034306.Audio594627.PlaylistManager.action.LOAD";
    static final String EXTRA_FILENAME
            = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS
            = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String ACTION_EXPAND
            = "com.mivorio.dev897117.app1034306.Audio594627.PlaylistManager.action.EXPAND";
    static final String EXTRA_FILES_RES_ID
            = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID
            = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String ACTION_SAVE
            = "com.mivorio.dev897117.app1034306.Audio594627.PlaylistManager.action.SAVE";
    static final String EXTRA_PLAYLIST_ID
            = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS
            = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";

    static final String ACTION_CANCEL
            = "com.mivorio.dev897117.app1034306.Audio594627.PlaylistManager.action.CANCEL";

    // Broadcasts sent to report the results of the background work
    static final String BROADCAST_PLAYLIST_LOADED
            = "com.mivorio.dev897117.app1034306.Audio594627.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.mivorio.dev897117.app1034306.Audio594627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.mivorio.dev897117.app1034306.Audio594627.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED
            = "com.mivorio.dev897117.app1034306.Audio594627.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR
            = "com.mivorio.dev897117.app1034306.Audio594627.PlaylistManager.broadcast.ERROR";

    // Used to store status in the preferences
    private static final String PREFS_NAME
            = "com.mivorio.dev897117.app1034306.Audio594627.PlaylistManager";
    private static final String PREFS_PROPERTY_STATUS = "STATUS";

    /**
     * Static so it outlives a single service instance: IntentService stops itself once its queue
     * drains, and a later EXPAND or SAVE still finds the playlist stored by an earlier LOAD.
     */
    private static Playlist loadedPlaylist;
    /**
     * These volatile fields are written on the worker thread and read in onStartCommand and
     * onDestroy on the main thread, which is how cancellation reaches work in progress.
     */
    private volatile Playlist.PlaylistLoader fileHelper;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the status last written to preferences; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read this field, so setStatus has to run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio594627_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio594627_PlaylistManager");
    }

    /**
     * Creates an intent that loads the playlist from the given file.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio594627_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // accepted; the one-day default in onHandleIntent applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the file through a new loader and picks the status. A successful read gives FRESH, a
     * positive maxAge with a timestamp older than maxAge or in the future gives STALE, and a
     * FileNotFoundException gives NOT_FOUND. Loader failure or any other IOException gives
     * ERROR_LOADING. Only the FRESH path returns a playlist. The loader is kept in fileHelper so
     * onStartCommand and onDestroy can cancel it while load runs.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        fileHelper = new Playlist.PlaylistLoader();
        if(fileHelper != null)
        {
            try
            {
                // Taken before load, so the time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                fileHelper.load(this, filename
                );
                // A cancelled read returns null without changing the status; a failed read
                // returns null with ERROR_LOADING.
                if(!fileHelper.isCancelled() && !fileHelper.hasFailed())
                {
                    long age = now - fileHelper.timestamp;
                    // Example: with maxAge 86400000 (the default used in onHandleIntent) and a
                    // timestamp two days old, age is 172800000, larger than maxAge, so the file is
                    // STALE and is not read; a negative age means a timestamp later than now and
                    // is treated as stale too.
                    if(maxAge > 0 && (age < 0 || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else
                    {
                        playlist = fileHelper.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only after a fresh read; loadedPlaylist itself is
                        // set later by onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if(fileHelper.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException fileNotFoundException)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioException)
            {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the loaded playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Lets callers supply the playlist that EXPAND and SAVE work on without going through LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Returns the status of the manager.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        // Stays UNKNOWN when the preferences hold no status yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file that saveStatus writes, so this reflects the last
        // setStatus call made by any instance of the service.
        SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE
        );
        if(settings != null)
        {
            if(settings.contains(PREFS_PROPERTY_STATUS))
            {
                String statusString = settings.getString(
                        PREFS_PROPERTY_STATUS, PlaylistStatus.UNKNOWN.name()
                );
                // A stored string that is not a PlaylistStatus name makes valueOf throw
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    /**
     * Returns true if the manager is loading or expanding, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the manager is expanding or false otherwise.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the manager is saving or expanding, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets the prefix used by the actions and broadcasts.
     */
    public static String getPrefix()
    {
        return "com.mivorio.dev897117.app1034306.Audio594627.PlaylistManager.";
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here because every broadcast helper uses it, and onHandleIntent only runs after
        // onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, before IntentService
            // queues it, so CANCEL can reach a LOAD or EXPAND that the worker thread is still
            // processing.
            if(ACTION_CANCEL.equals(action))
            {
                // The flag is checked by onHandleIntent after loadPlaylist returns and before
                // expansion starts.
                cancelled = true;
                if(fileHelper != null)
                {
                    fileHelper.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still handed to the queue, where onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A pending or running loader is cancelled on destroy unless status is SAVING, so a write
        // in progress is not interrupted.
        if(status != PlaylistStatus.SAVING && fileHelper != null
                && (fileHelper.isPending() || fileHelper.isRunning()))
        {
            fileHelper.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so polling components see that
                // work has started even if it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L
                );
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is tested before the null result, so a cancelled load is
                    // reported as CANCELLED_LOADING through BROADCAST_ERROR rather than as
                    // PLAYLIST_NOT_LOADED.
                    if(cancelled
                            || (fileHelper != null && fileHelper.isCancelled())
                            || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist == null)
                    {
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        if(playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id
                            );
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist already in loadedPlaylist, from LOAD or
                // setCurrentPlaylist.
                final Playlist playlist = loadedPlaylist;
                if(playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // Each resource id extra falls back to 0 when absent; the four arrays read from
                // them are handed to the expander together.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expanding needs both the extra and a non-empty filename; a null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false
                        );
                Playlist expandedPlaylist = null;
                // A CANCEL that arrived before this intent was handled ends the expansion before
                // any resources are read.
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if(playlist != null)
                {
                    final Resources res = getResources();
                    if(res != null)
                    {
                        // Kept in the expander field so onStartCommand and onDestroy can call
                        // cancel while expand runs.
                        expander
                                = new Playlist.PlaylistExpander(playlist.id,
                                        playlist.title
                                );
                        if(expander != null)
                        {
                            final String[] songFiles = res.getStringArray(
                                    filesResId
                            );
                            final String[] titles = res.getStringArray(
                                    titlesResId
                            );
                            final String[] descriptions
                                    = res.getStringArray(descriptionsResId
                                    );
                            final String[] trackTypes
                                    = res.getStringArray(trackTypesResId
                                    );
                            // Metadata not passed to the constructor is copied from the loaded
                            // playlist so the built playlist keeps it.
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            expandedPlaylist
                                    = expander.expand(songFiles, titles,
                                            descriptions, trackTypes
                                    ).build();
                        }
                    }
                }
                // Tested before the null result, so a cancelled expansion is reported as
                // CANCELLED_EXPANDING even when expand still returned a playlist.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if(expandedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if(expandedPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces loadedPlaylist before the broadcast, so
                        // receivers calling getCurrentPlaylist get the new one.
                        loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id
                        );
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs on the same worker thread after the broadcast, moving the status
                    // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if(saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // SAVE always writes whatever loadedPlaylist holds; when it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME)
                );
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist through a new loader, then sends either PLAYLIST_SAVED or
     * BROADCAST_ERROR. A null playlist, a null or empty filename or an IOException from save each
     * leave saved false and end in the error branch.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces fileHelper, so onDestroy sees this saving loader and, while status is
            // SAVING, leaves it running.
            fileHelper = new Playlist.PlaylistLoader(playlist);
            if(fileHelper != null)
            {
                try
                {
                    fileHelper.save(this,
                                filename
                    );
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch(IOException ioException)
                {
                    ioException.printStackTrace();
                }
            }
        }
        if(!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates both the field read by the broadcasts and the preference read by readStatus; callers
     * call this before broadcasting so receivers get the new status.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PREFS_PROPERTY_STATUS, status);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Error broadcasts always carry the current status; filename and playlist id are added only
     * when not null, so receivers must allow either to be missing.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String name, PlaylistStatus value)
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE
        );
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                editor.putString(name, value.name());
                // commit writes synchronously, so the status is stored before the next broadcast
                // goes out.
                editor.commit();
            }
        }
    }
}
