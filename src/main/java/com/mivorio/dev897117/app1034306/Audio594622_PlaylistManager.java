/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist from string-array resources, and saving it back to a file. Each job records
 * its progress as a PlaylistStatus, both in a field and in private SharedPreferences under the key
 * "STATUS", so readStatus and the is... helpers can report the last status from any context.
 * Results go out as local broadcasts (loaded, not loaded, expanded, saved, error) that carry the
 * filename, the playlist id or the status name. The static currentPlaylist links the jobs: LOAD
 * sets it, EXPAND reads and replaces it, and SAVE writes it. A CANCEL intent is acted on in
 * onStartCommand, which sets flags that the running job checks.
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

public class Audio594622_PlaylistManager extends IntentService
{
    /**
     * Public constants
     */
    public static final String PREFS_NAME                  = "com.mivorio.dev897117.app1034306.Audio594622.PlaylistManager";
    /**
     * Extra keys shared by the request intents and the result broadcasts; the *_RES_ID extras
     * carry the string-array resource ids that EXPAND reads.
     */
    public static final String KEY_FILENAME                = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";
    public static final String KEY_MAX_AGE_MILLISECS       = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String KEY_FILES_RES_ID            = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";
    public static final String KEY_TITLES_RES_ID           = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";
    public static final String KEY_DESCRIPTIONS_RES_ID     = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String KEY_TRACK_TYPES_RES_ID      = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String KEY_PLAYLIST_ID             = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";
    public static final String KEY_SAVE_AFTER_EXPANDING    = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String KEY_STATUS                  = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";

    /**
     * Actions of the broadcasts sent through LocalBroadcastManager, so only receivers in this app
     * process get them; each is sent with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED     = "com.mivorio.dev897117.app1034306.Audio594622.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1034306.Audio594622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED   = "com.mivorio.dev897117.app1034306.Audio594622.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED      = "com.mivorio.dev897117.app1034306.Audio594622.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR               = "com.mivorio.dev897117.app1034306.Audio594622.PlaylistManager.broadcast.ERROR";

    //
    // Actions
    //

    private static final String ACTION_LOAD   = "com.mivorio.dev897117.app1034306.Audio594622.PlaylistManager.action.LOAD";
    /**
     * Actions dispatched by onHandleIntent; CANCEL is instead acted on in onStartCommand.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev897117.app1034306.Audio594622.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = "com.mivorio.dev897117.app1034306.Audio594622.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev897117.app1034306.Audio594622.PlaylistManager.action.CANCEL";

    //
    // Private values
    //

    private static Playlist currentPlaylist = null;

    //
    // Local state
    //

    private volatile boolean cancelled = false;
    /**
     * Loader of the job in progress, kept in a field so onStartCommand and onDestroy, which run on
     * the main thread, can mark it cancelled while onHandleIntent runs on the worker thread;
     * volatile makes those writes visible across threads.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Expander used by EXPAND; like loader it is replaced per job and can be cancelled from the
     * main thread.
     */
    private volatile Playlist.PlaylistExpander builder = null;
    /**
     * Last status set by setStatus; broadcastError and the NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate, which the system calls before any onStartCommand or onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;

    //
    // Intent builders
    //

    /**
     * Creates an Intent to enqueue the LOAD action.
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        // Explicit intent naming this service class, so startService delivers ACTION_LOAD to this
        // service.
        final Intent outIntent = new Intent(ACTION_LOAD, null, ctx, Audio594622_PlaylistManager.class);
        outIntent.putExtra(KEY_FILENAME, filename);
        // Cast to long so the extra is stored as a long; getLongExtra does not return an int extra
        // and would fall back to its default instead.
        outIntent.putExtra(KEY_MAX_AGE_MILLISECS, (long) 0);

        return outIntent;
    }

    //##################################################################################################################
    //# Private helpers
    //##################################################################################################################

    /**
     * Loads a playlist from given filename, unless it is older than the given maximum age.
     *
     * @param filename File to load the playlist from
     * @param maxAgeMilliSecs Maximum age of the playlist in milliseconds; 0 or less disables the check
     * @return The loaded playlist, or null if it can't be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist outPlaylist = null;

        // Stored in the field rather than a local so a CANCEL arriving on the main thread can mark
        // this loader cancelled during load.
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                // Taken before load; the playlist's age below is measured from this moment.
                final long currentTimeMillis = System.currentTimeMillis();

                // After load, the code relies on the loader's isCancelled, hasFailed and
                // timestamp; read is called only once the age check has passed.
                this.loader.load(this, filename);

                //
                // Only continue if the loader was neither cancelled nor failed
                //

                if (!(this.loader.isCancelled() || this.loader.hasFailed())) {
                    boolean tryLoading = true;

                    //
                    // Let's check to see if the file's out of date
                    //

                    long timeSinceLastUpdateMilliSecs = currentTimeMillis - this.loader.timestamp;
                    if (maxAgeMilliSecs > 0
                     && (timeSinceLastUpdateMilliSecs < 0 || timeSinceLastUpdateMilliSecs > maxAgeMilliSecs)) {
                        tryLoading = false;
                        setStatus(PlaylistStatus.STALE);
                    }

                    if (tryLoading) {
                        // If read throws, FRESH is never set and the IOException handler sets
                        // ERROR_LOADING instead.
                        outPlaylist = this.loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(outPlaylist);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }  catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return outPlaylist;
    }

    //
    // Public statics to check progress
    //

    /**
     * Retrieves the current playlist manager status. This is the last status set by action handling,
     * not the results of an action sent to the OS.
     *
     * @return The stored status, or UNKNOWN if none is stored
     */
    @SuppressWarnings("WeakerAccess")
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        // Reads the value putStatus wrote under "STATUS"; because the preferences persist, the
        // result is whatever the last setStatus call stored, even from an earlier service
        // instance.
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus outStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", defaultStatus.name());
            outStatus = PlaylistStatus.valueOf(statusName);
        }

        return outStatus;
    }

    /**
     * Returns the common prefix of the action and broadcast names that include the Audio594622
     * segment; the KEY_* extras use a different prefix without it.
     */
    public static String getPrefix()
    {
        return "com.mivorio.dev897117.app1034306.Audio594622.PlaylistManager.";
    }

    /**
     * Sets the internal playlist to given playlist.
     * @param playlist The playlist to keep as current
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Kept in a static field, so the playlist is shared by every instance and outlives a
        // destroyed service for as long as the process lives.
        currentPlaylist = playlist;
    }

    /**
     * Saves given playlist to a local file.
     *
     * @param playlist The playlist to save
     * @param filename The file to save to
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Null or empty input fails at once with ERROR_SAVING and an error broadcast; a null
        // filename is left out of that broadcast by broadcastError.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // A loader wrapping the playlist does the writing; it replaces the field, so a later
        // CANCEL targets it, while onDestroy leaves it alone as long as the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                // SAVED is committed before the broadcast, so receivers that call readStatus
                // already see the final status.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and persists the name through putStatus; each job calls this at every step
     * so readStatus can poll progress.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the calling worker thread, so the stored status is saved
     * before the next step or broadcast.
     */
    private void putStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name so receivers can tell which failure or cancellation occurred;
     * a null filename or playlist id is left out of the extras.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_STATUS, this.status.name());

        if (filename != null) {
            intent.putExtra(KEY_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(KEY_PLAYLIST_ID, playlistId);
        }

        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns the current playlist.
     * @return Current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Shortcut for checking status
     *
     * @return True if currently expanding
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        boolean outIsExpanding = (readStatus(ctx) == PlaylistStatus.EXPANDING);

        return outIsExpanding;
    }

    /**
     * Shortcut for checking status
     *
     * @return True if currently loading
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);

        // EXPANDING counts as busy both here and in isSavingOrExpanding.
        boolean outIsLoading = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

        return outIsLoading;
    }

    /**
     * Shortcut for checking status
     *
     * @return True if currently saving
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);

        boolean outIsSaving = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

        return outIsSaving;
    }

    public Audio594622_PlaylistManager()
    {
        // The string passed to super names the IntentService's worker thread.
        super("Audio594622_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is left to finish; a pending or running load is marked CANCELLED
        // by setting its state directly, and a pending or running expansion is cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {
            if (this.loader.isPending() || this.loader.isRunning()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.builder != null) {
            if (this.builder.isPending() || this.builder.isRunning()) {
                this.builder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the IntentService worker thread one intent at a time in arrival order, so LOAD,
        // EXPAND and SAVE jobs of this service never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            Playlist newPlaylist = null;

            if (ACTION_LOAD.equals(action)) {
                Intent broadcastIntent;
                // LOADING is stored before validation, so pollers see that the job has started
                // even if it fails at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(KEY_FILENAME);
                // The one-day default applies only when the extra is missing. createLoadIntent
                // always sends 0.
                final long maxAgeMilliSecs = intent.getLongExtra(KEY_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename fails before any loader is created.
                if (filename == null || filename.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }

                newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

                // Don't send if cancelled
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (newPlaylist != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The loaded playlist becomes currentPlaylist, the input for later EXPAND and
                    // SAVE jobs.
                    currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(KEY_FILENAME, filename);
                    broadcastIntent.putExtra(KEY_PLAYLIST_ID, newPlaylist.id);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                }
                else {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Carries the status set in loadPlaylist, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing was loaded.
                    broadcastIntent.putExtra(KEY_STATUS, this.status.name());
                    broadcastIntent.putExtra(KEY_FILENAME, filename);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the playlist left by an earlier LOAD or by setCurrentPlaylist;
                // if there is none, it fails at once.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }
                String playlistId = playlist.id;

                // Each id must be supplied; 0 is not a valid resource id.
                final int filesRid         = intent.getIntExtra(KEY_FILES_RES_ID, 0);
                final int titlesRid        = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
                final int descriptionsRid  = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesRid    = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
                final String filename       = intent.getStringExtra(KEY_FILENAME);
                // Saving after expansion needs the flag to be set and a filename other than the
                // empty string; a null filename passes this test and is then rejected in
                // savePlaylist with ERROR_SAVING.
                final boolean saveAfter    = (!"".equals(filename) && intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;

                Resources res = null;

                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    res = getResources();
                    if (res != null) {
                        // The expander starts from the current playlist's id and title; the
                        // remaining details are copied in before expand runs.
                        this.builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.builder != null) {
                            // Read data
                            String[] files        = res.getStringArray(filesRid);
                            String[] titles       = res.getStringArray(titlesRid);
                            String[] descriptions = res.getStringArray(descriptionsRid);
                            String[] trackTypes   = res.getStringArray(trackTypesRid);

                            // Copy the playlist's details and expand it from the resource arrays
                            this.builder.description = playlist.description;
                            this.builder.author = playlist.author;
                            this.builder.link = playlist.link;
                            this.builder.imageUrl = playlist.imageUrl;
                            expandedPlaylist = this.builder.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after expansion, so a CANCEL that called builder.cancel mid-expansion
                // discards the result and leaves currentPlaylist as it was.
                if (this.builder != null && this.builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService.onPlaylistExpanded receives the playlist as it was before
                    // expansion, and currentPlaylist then becomes expandedPlaylist.
                    AudioService.onPlaylistExpanded(playlist);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(KEY_PLAYLIST_ID, expandedPlaylist.id);
                    this.broadcaster.sendBroadcast(broadcastIntent);

                    // Saving runs inline on the same worker thread after the EXPANDED broadcast,
                    // so the status moves on to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds now; savePlaylist reports ERROR_SAVING if
                // it is null or the filename is missing or empty.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(KEY_FILENAME);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand; the flag is checked while jobs run
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives and before it is queued, so a CANCEL
        // takes effect while an earlier job is still running on the worker thread.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;

                if (this.loader != null) {
                    // Setting the state directly marks the loader cancelled, which the isCancelled
                    // check after loadPlaylist then sees.
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.builder != null) {
                    this.builder.cancel();
                }

                // stopSelf asks the service to stop; the cancel intent is still passed to super
                // and queued, and onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
