/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, driven by LOAD, EXPAND and SAVE intents, while CANCEL intents are caught on the main
 * thread in onStartCommand. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static isLoadingOrExpanding-style checks can read it without a service
 * instance. Results go out as local broadcasts carrying the filename, the playlist id or the
 * status name. The playlist loaded or expanded last is kept in a static field shared with the
 * static getter and setter. EXPAND works on that field, and SAVE writes it out.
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

public class Audio594676_PlaylistManager extends IntentService
{
    /**
     * Name of the private preferences file that holds the persisted status; readStatus and
     * writeStatus must both use it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev897117.app1034306.Audio594676.PlaylistManager";
    private static final String PREFIX = "com.mivorio.dev897117.app1034306.Audio594676.PlaylistManager.";
    /**
     * Preference key for the persisted status, which is stored as the enum constant's name.
     */
    private static final String STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev897117.app1034306.Audio594676.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev897117.app1034306.Audio594676.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev897117.app1034306.Audio594676.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev897117.app1034306.Audio594676.PlaylistManager.action.CANCEL";

    /**
     * These actions are sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev897117.app1034306.Audio594676.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev897117.app1034306.Audio594676.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev897117.app1034306.Audio594676.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1034306.Audio594676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1034306.Audio594676.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys use a prefix without the Audio594676 segment, unlike the actions, so senders and
     * receivers should use these constants rather than rebuild the strings.
     */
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
     * Static so it outlives a single intent and is visible to getCurrentPlaylist; it is set after
     * a successful load or expansion and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onHandleIntent runs on the worker thread, while onStartCommand and
     * onDestroy run on the main thread and mark the current loader or expander cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the last status set; broadcastError and the NOT_LOADED broadcast report
     * its name, and onDestroy reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio594676_PlaylistManager()
    {
        super("Audio594676_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read whatever
     * its timestamp; without this extra, onHandleIntent would use one day.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio594676_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable or cancelled, or the loader reports
     * an error. A cancel sets no status here, so the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                // Taken before load, so the time spent loading doesn't add to the computed age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    long age = now - playlistLoader.timestamp;

                    // The age check applies only to a positive limit, and a timestamp in the
                    // future (negative age) also counts as stale. Example: a limit of 86400000 and
                    // a timestamp 90000000 ms before now give an age of 90000000, so the status is
                    // STALE and nothing is read.
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Reached only once the age check passes, so a stale file leaves playlist
                        // null.
                        playlist = playlistLoader.read(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent stores the result in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // gets NOT_FOUND rather than ERROR_LOADING.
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

    /**
     * Takes any ContextWrapper, so it works without a service instance. With no stored key the
     * result is UNKNOWN. A stored name that matches no constant of PlaylistStatus makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((sharedPreferences != null) && sharedPreferences.contains(STATUS))
        {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPrefix()
    {
        return PREFIX;
    }

    /**
     * Lets code outside the service supply the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Audio594676_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist    playlist,
                              String      filename)
    {
        // A missing playlist or a null or empty filename ends in ERROR_SAVING and an error
        // broadcast instead of an exception; the broadcast's filename may then be null.
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            // The new loader replaces the field, so a CANCEL arriving now marks this save loader,
            // while onDestroy leaves it unmarked as long as the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
            {
                return;
            }

            try
            {
                playlistLoader.save(this, filename);

                // SAVED and the broadcast follow only when save returns without an IOException.
                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(filename);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Kept in the field for broadcasts and onDestroy, and persisted so isLoadingOrExpanding and the other
     * static checks see it from outside the service.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        writeStatus(STATUS, status);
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
     * commit writes synchronously, so once setStatus returns, the static readStatus checks already
     * see the new value.
     */
    private void writeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
                return;
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the status before calling this; a null
     * filename or id just leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so they can answer from any component
     * in the process.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created here, before any intent reaches onHandleIntent, which needs it for every result
        // broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is not marked cancelled; the expander is cancelled whatever the
        // status.
        if (status != PlaylistStatus.SAVING)
        {
            if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // A missing or empty filename fails before any loader is created.
            if ((filename == null) || ("".equals(filename)))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // A cancel can show up as the service flag, the loader state, or a cancelled expander
            // left over from an earlier expand. Any of them gives CANCELLED_LOADING, replacing the
            // LOADING that loadPlaylist leaves behind on a cancel.
            if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                             ((playlistExpander != null) && playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist becomes current before receivers hear of it, so
                    // getCurrentPlaylist already returns it when they react.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else if (playlist == null)
            {
                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status extra tells receivers why nothing was loaded, such as STALE,
                // NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(broadcastIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // EXPAND needs a prior LOAD or setCurrentPlaylist; without a current playlist the
            // request ends in ERROR_EXPANDING with no id.
            Playlist playlist = currentPlaylist;
            String playlistId = null;

            if (playlist != null)
            {
                playlistId = playlist.id;

                Playlist expandedPlaylist = null;

                // Each id must name a string array resource, since the default 0 makes
                // getStringArray throw Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With a null filename and the flag set, saveAfter is true ("".equals(null) is
                // false), and savePlaylist then reports ERROR_SAVING; an empty filename gives
                // false.
                boolean saveAfter = ("".equals(filename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before expansion ends the request before any resources are
                // read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {
                    Resources resources = getResources();

                    if (resources != null)
                    {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if (playlistExpander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Metadata not passed to the constructor is copied from the current
                            // playlist, so the expanded playlist keeps it.
                            playlistExpander.description = playlist.description;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlistExpander.author = playlist.author;
                            playlistExpander.link = playlist.link;

                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The expander's own flag catches a cancel made during expand, after the service
                // flag was checked above.
                if ((playlistExpander != null) && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast goes
                        // out.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // Saving comes after the EXPANDED broadcast and moves the status on to SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (saveAfter)
                    {
                        savePlaylist(expandedPlaylist, filename);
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
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current playlist or
            // no filename.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // cancel requests are handled immediately instead of being queued
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            // The flag is read by onHandleIntent on the worker thread; the loader and expander are
            // also marked so that work already under way can see the cancel.
            cancelled = true;

            if (playlistLoader != null)
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        // The cancel intent still reaches super, which queues it; onHandleIntent matches no action
        // for it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
