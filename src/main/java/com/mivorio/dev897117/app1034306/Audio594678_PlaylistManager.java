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

//Intent service that loads, expands and saves playlists
public class Audio594678_PlaylistManager extends IntentService
{
    //Current loaded/expanded playlist
    private static Playlist currentPlaylist = null;


    //Fields  ----------------------------------------------------------------------

    //Used to broadcast status (for other components) in receivers
    private LocalBroadcastManager broadcastManager;

    //Set when a cancel request arrives
    private volatile boolean cancelled;

    //Loads and saves playlist files
    private volatile Playlist.PlaylistLoader loader;

    //Expands playlist contents from resource arrays
    private volatile Playlist.PlaylistExpander expander;

    //Intent and preference keys  ----------------------------------------------------------
    private static final String PREFS_NAME = "com.mivorio.dev897117.app1034306.Audio594678.PlaylistManager";
    /**
     * The status is stored in shared preferences under this key so the static helpers (readStatus,
     * isLoadingOrExpanding, isSavingOrExpanding) can query it from any component, even when no service instance is
     * alive.
     */
    private static final String STATUS_KEY = "STATUS";

    //Prefix shared by the action and broadcast names
    public static String getPrefix (){
        // Action and broadcast names begin with this prefix. The extra keys use a different one
        // and do not.
        return PREFS_NAME + ".";
    }

    //Actions
    private static final String ACTION_LOAD = "com.mivorio.dev897117.app1034306.Audio594678.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.mivorio.dev897117.app1034306.Audio594678.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.mivorio.dev897117.app1034306.Audio594678.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev897117.app1034306.Audio594678.PlaylistManager.action.EXPAND";

    //Broadcast actions
    private static final String BROADCAST_LOADED = "com.mivorio.dev897117.app1034306.Audio594678.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_SAVED = "com.mivorio.dev897117.app1034306.Audio594678.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev897117.app1034306.Audio594678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = "com.mivorio.dev897117.app1034306.Audio594678.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev897117.app1034306.Audio594678.PlaylistManager.broadcast.ERROR";

    //Extras for actions and broadcaster
    private static final String EXTRA_FILENAME =
        "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
	  	  	    	   		  "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
	  	  	    	   		  "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS =
            "com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";

    //Current status flag
    private volatile PlaylistStatus status;
    /**
     * Order matters: callers set the status before broadcastError or the NOT_LOADED intent,
     * because both copy status.name() into EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	status = newStatus;
    	saveStatusPref(STATUS_KEY, newStatus);
    }

    public Audio594678_PlaylistManager(){

        // IntentService handles one intent at a time on a single worker thread, which gets this
        // name.
        super("Audio594678_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    //Creates intent to load a playlist
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent in = new Intent(ACTION_LOAD, null,
               context , Audio594678_PlaylistManager.class);
        in.putExtra(EXTRA_FILENAME, fileName);
        // Zero turns off the age check in loadPlaylist. Without this extra, onHandleIntent would
        // default to one day.
        in.putExtra(EXTRA_MAX_AGE, 0L);
        return in;
    }


    //Loads given file using a PlaylistLoader
    //Supports cancellation, no threads involved
    private Playlist loadPlaylist(String fileName, long maxAgeMilSecs)
    {
        Playlist pl = null;
        try
        {
            // The time is taken before reading, so time spent loading does not count toward the
            // file's age.
            long currMilSecs = System.currentTimeMillis();
            loader = new Playlist.PlaylistLoader();

            //Need to have loader to cancel
            if (loader != null)
            {
                //Read the file
                loader.load(this, fileName);
                // On cancel or failure pl stays null. A cancel leaves the status LOADING and
                // onHandleIntent reports CANCELLED_LOADING; a failure sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed())  //Cancelled or error
                {
                    //A cancel gets its status from the specific handlers
                    if (loader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms ago, the age
                    // is 90,000,000, so the result is STALE. A timestamp in the future gives a
                    // negative age and also counts as too old. A maxAge of 0 or less never does.
                    long fileUsageMilSecs = currMilSecs - loader.timestamp;
                    boolean tooOld = maxAgeMilSecs > 0;
                    tooOld = tooOld && (fileUsageMilSecs < 0 || fileUsageMilSecs > maxAgeMilSecs);

                    if (tooOld)
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // AudioService is told before broadcastLoaded sets currentPlaylist.
                        pl = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        //Hand the playlist to AudioService
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            }
        }
        catch (FileNotFoundException fnf)
        {
            // This catch must stay ahead of the IOException catch, since FileNotFoundException is
            // a subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
            pl = null;
        }
        catch (IOException exc)
        {
            exc.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            pl = null;
        }

        // Returns null when the load is stale, missing, unreadable, cancelled or failed.
        return pl;
    }

    //Returns status from named preference, UNKNOWN if none is stored
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        // Reads the same preference file that the service writes through saveStatusPref.
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null))
        {
            if (prefs.contains(STATUS_KEY))
            {
               // valueOf throws IllegalArgumentException for a stored name that matches no
               // constant, so renaming a PlaylistStatus constant breaks reading older stored
               // values.
               ret = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return ret;
    }

    //Fetches currently loaded/expanded playlist (or null)
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }

    //Replaces the currently loaded/expanded playlist
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    //Returns true while expanding
    static boolean isExpanding(ContextWrapper ctx)
    {
        //Status holds expanding status
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    //Returns true if loading/expanding
    //False otherwise
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        // EXPANDING counts as loading here, and also as saving in isSavingOrExpanding.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    //Returns true if saving/expanding
    //False otherwise
    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    //Saves current playlist
    private void savePlaylist(Playlist curr_playlist, String fileName)
    {
        // A null or empty name fails without touching the loader. broadcastError leaves out a null
        // file name.
        if ((curr_playlist == null) || (fileName == null) || (fileName.equals("")))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else
        {
        	setStatus(PlaylistStatus.SAVING);

            //Use new loader for saving
            loader = new Playlist.PlaylistLoader(curr_playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, fileName);
                    // SAVED is set only after save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                }
                catch (IOException exc)
                {
                    exc.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    //Save status
    private void saveStatusPref(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null))
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
            	editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns and before any broadcast that follows.
                editor.commit();
            }
        }
    }

    //Broadcasts load of a new playlist (from PLAYLIST_LOADED action)
    //Automatically sets static currentPlaylist field
    private void broadcastLoaded(String fileName, Playlist playlist)
    {
        Intent in = new Intent();
        in.setAction(BROADCAST_LOADED);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so receivers that call getCurrentPlaylist see this playlist. playlist
        // must be non-null.
        currentPlaylist = playlist;
        in.putExtra(EXTRA_FILENAME, fileName);
        in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(in);
    }

    //Broadcasts error loading/saving playlist
    private void broadcastError(String fileName, String plId)
    {
        Intent in = new Intent();
        in.setAction(BROADCAST_ERROR);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status the caller set just before this call.
        in.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null)
        {
            in.putExtra(EXTRA_FILENAME, fileName);
        }

        if (plId != null)
        {
            in.putExtra(EXTRA_PLAYLIST_ID, plId);
        }

        broadcastManager.sendBroadcast(in);
    }

    //Broadcasts save of a new playlist (from PLAYLIST_SAVED action)
    private void broadcastSaved(String fileName)
    {
        Intent in = new Intent();
        in.setAction(BROADCAST_SAVED);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(in);
    }

    //Broadcasts expansion (from EXPAND action)
    //Also sets static currentPlaylist field
    private void broadcastExpansion(Playlist pl)
    {
        Intent in = new Intent();
        in.setAction(BROADCAST_EXPANDED);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = pl;
        in.putExtra(EXTRA_PLAYLIST_ID, pl.id);

        broadcastManager.sendBroadcast(in);
    }

    //Lifecycle methods ----------------------------------------------------------------------

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Broadcasts stay within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    //Cancel pending IO operations
    @Override
    public void onDestroy()
    {
        //In case we need to cancel pending ops
        if ((status != PlaylistStatus.SAVING) && (loader != null))
        {
            // Skipped while SAVING so a save in progress runs to the end. Only a loader still
            // reading or writing is marked cancelled.
            if (loader.isPending() || loader.isRunning())  //Ok to cancel?
            {
                //Indicate the loader was cancelled
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        //Cancel pending expansion operations
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
  	protected void onHandleIntent(Intent intent)
  	{
    	// There is nothing to handle without an intent.
    	if (intent == null)
	  		{
	  			return;
	  		}

        final String action = intent.getAction();

        //Load playlist using PlaylistLoader
        if (ACTION_LOAD.equals(action))
        {
        	// Set before validation so isLoadingOrExpanding reports true for the whole request.
        	setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            //Cache age preference (zero=none)
            long maxAgeMilSecs = intent.getLongExtra(EXTRA_MAX_AGE,
                    86400000L);

            if (filename == null || (filename.equals("")))
            {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            }
            else
            {
                // This call blocks the worker thread. A cancel from onStartCommand can arrive on
                // the main thread meanwhile, so the flags are checked afterwards.
                Playlist playlist = loadPlaylist(filename, maxAgeMilSecs);

                //Cancelled by request, by the loader or by the expander
                boolean stillBusy = cancelled || (loader != null && loader.isCancelled());
                stillBusy = stillBusy || (expander != null && expander.isCancelled());

                // Any cancel overrides the status loadPlaylist set, even when it returned a
                // playlist.
                if (stillBusy)
                {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                }
                else
                {
                    if (playlist != null)
                    {
                        //Sets currentPlaylist
                        if (playlist != null)
                        {
                            broadcastLoaded(filename, playlist);
                        }
                    }
                    else
                    {
                        //Not loaded, send intent anyway
                        Intent in = new Intent();
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING. EXTRA_STATUS tells these
                        // apart.
                        in.setAction(BROADCAST_NOT_LOADED);
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        in.putExtra(EXTRA_STATUS, status.name());
                        in.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(in);
                    }
                }
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
        	// Expansion works on currentPlaylist, so an earlier load or expansion must have set
        	// it.
        	setStatus(PlaylistStatus.EXPANDING);

            //Current assumed to be ready
            Playlist curr_playlist = currentPlaylist;
            if (curr_playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String plId = curr_playlist.id;

            Playlist pl = null;

            // An absent id extra reads as 0, which names no resource. getStringArray then throws
            // Resources.NotFoundException, which nothing here catches, so callers must pass all
            // four ids.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A null file name passes this test. If the flag is set, savePlaylist then rejects the
            // name with ERROR_SAVING.
            boolean save = !"".equals(fileName) &&
            		   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            //Was cancelled while waiting to start?
            boolean cancelled = this.cancelled;
            // A snapshot of the volatile flag, taken once before expanding.
            if (cancelled)
            {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, plId);
            	return;
            }
            else
            {
                if (curr_playlist != null)
                {
                	Resources res = getResources();
                	if (res != null)
                	{
	                    expander = new Playlist.PlaylistExpander(curr_playlist.id, curr_playlist.title);
	                    if (expander != null)
	                    {
	                        String[] files = res.getStringArray(filesResId);
		  	            	String[] titles = res.getStringArray(titlesResId);
		  	            	String[] descriptions = res.getStringArray(descResId);
		  	            	String[] trackTypes = res.getStringArray(trackTypesResId);

		  	            	expander.description = curr_playlist.description;
		  	            	expander.author = curr_playlist.author;
		  	            	expander.link = curr_playlist.link;
		  	            	expander.imageUrl = curr_playlist.imageUrl;

		  	            	//This is a blocking call to expand
		  	            	//The thread may therefore block for long
		  	            	pl = expander.expand(files, titles, descriptions, trackTypes).build();
	                    }
	                }
                }
            }

            // A cancel during the blocking expand wins even if a playlist came back.
            if (expander != null && expander.isCancelled())
            {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, plId);
            }
            else
            {
            	if (pl != null)
            	{
            		setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the playlist as it was before expansion. currentPlaylist
                    // becomes the expanded pl in broadcastExpansion.
                    AudioService.onPlaylistExpanded(curr_playlist);

            		//Expansion successful
            		//If pl==null, then expansion not performed
                    if (pl != null)
                    {
                        broadcastExpansion(pl);
                    }

                    //Save the expanded playlist if requested
                    if (save)
                    {
                    	//Status is set by savePlaylist
                    	savePlaylist(pl, fileName);
                    }
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, plId);
            	}
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
        	// Set again inside savePlaylist, except when its arguments are rejected.
        	setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current when this intent runs, not when it was sent.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action))
        {
            //Handled in onStartCommand
        }
    }

    //Handles cancel requests at once, before queued intents run
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Runs on the main thread before the intent is queued, so a cancel reaches a load
                // or expansion already running on the worker thread instead of waiting behind it.
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }

                // stopSelf() without a start id stops the service even with starts still pending.
                // onDestroy then cancels any loader or expander still running.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
