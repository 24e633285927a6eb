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

public class Audio594637_PlaylistManager extends IntentService {

    //[=========================================================
    //[ Constants
    //[=========================================================

    private static final String ACTION_PREFIX =
        "com.mivorio.dev897117.app1034306.Audio594637.PlaylistManager.";

    // Intent actions.
    private static final String ACTION_LOAD_PLAYLIST =
        ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = 
    	ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = 
    	ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL_OPERATION =
        ACTION_PREFIX + "action.CANCEL";

    // Intent extra data.
    public static final String EXTRA_FILENAME =
        "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = 
    	"com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";
    
    // Broadcast actions.
    private static final String BROADCAST_ACTION_PREFIX =
        ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
    	BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        	BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = 
    	BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * The preferences file name is the action prefix without its trailing dot.
     */
    private static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_STATUS = "STATUS";
    	
    // Misc.
    private static Playlist loadedPlaylist = null;


    //[=========================================================
    //[ Variables
    //[=========================================================

    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile because the worker thread assigns these in onHandleIntent while onStartCommand and
     * onDestroy read them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent in onStartCommand and checked by the load and expand branches.
     */
    private volatile boolean cancelled;
    
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it
     * for their EXTRA_STATUS value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;


    //[=========================================================
    //[ Public Methods
    //[=========================================================

    public Audio594637_PlaylistManager() {
        super("Audio594637_PlaylistManager");
    }


    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
     * maxAgeMillisecs > 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio594637_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    /**
     * Returns UNKNOWN when no status has been written yet; the stored string is converted back
     * with PlaylistStatus.valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_NAME, 0);

        if (prefs != null && prefs.contains(PREF_STATUS))
        	status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        
        return status;
    }


    public static String getPrefix() {
        return ACTION_PREFIX;
    }


    static void setCurrentPlaylist(Playlist p) {
    	loadedPlaylist = p;
    }


    //[=========================================================
    //[ Private Methods
    //[=========================================================

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Load the playlist from file (if it exists).
        Playlist p = null;
        // Kept in a field so a cancel intent or onDestroy can mark this loader CANCELLED while
        // load() runs.
        loader = new Playlist.PlaylistLoader(); // Cache loader for later cancellation.
        
        if (loader == null)
            return null;

        try {
            // Taken before load() so that the file's age is measured against the moment the
            // request started.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            // If open was cancelled, p stays null and the status is left as the caller set it. A
            // failed open leaves p null and sets ERROR_LOADING.
            if (!(loader.isCancelled() || loader.hasFailed())) {
	            // Check how long ago the playlist file was last modified.
		        long age = now - loader.timestamp;
		        // With a maximum of 86400000 and a timestamp 172800000 ms before now, age exceeds
		        // the limit and the result is STALE with no playlist; a negative age, meaning a
		        // timestamp later than now, is also treated as stale.
		        if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
		        	// The playlist file is older than the specified maximum age.
		            setStatus(PlaylistStatus.STALE);
		            return p;
		        }
		
		        // The playlist is read only after the age check passes, and AudioService is told
		        // about it after the status is FRESH.
		        p = loader.read(this);
	            setStatus(PlaylistStatus.FRESH);
            	AudioService.onPlaylistLoaded(p);
            }
            else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return p;
    }
    
    /**
     * A null playlist or an empty filename ends the save without touching the file; status is set
     * first so the error broadcast carries ERROR_SAVING.
     */
    private void savePlaylist(Playlist p, String filename) {
    	if (p == null || filename == null || "".equals(filename)) {
    		// Set status to error saving / broadcast error.
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
	        return;
    	}
    	
        setStatus(PlaylistStatus.SAVING);
        
        // Save the playlist to file.
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null)
            return;

        try {
        	loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
   
            // Broadcast the fact that the playlist has been saved.
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            // Set status to error saving / broadcast error.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Callers set the status before broadcasting because broadcastError reads this.status, not an
     * argument.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
    	writeStatusPref(PREF_STATUS, status);
    }
    
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add data to broadcast Intent.
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		// Broadcast Intent.
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
    
	/**
	 * EXTRA_STATUS comes from the current status field, and the filename and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add data to broadcast Intent.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Broadcast Intent.
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void writeStatusPref(String name, PlaylistStatus e) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(name, e.name());
                prefsEditor.commit();
            }
        }
    }
    
    
    static Playlist getCurrentPlaylist() {
    	return loadedPlaylist;
    }

    
    /**
     * These checks read the persisted status, not the field, so they reflect whatever instance
     * wrote last.
     */
    static boolean isExpanding(ContextWrapper c) {
    	return readStatus(c) == PlaylistStatus.EXPANDING;
    }
    

    static boolean isLoadingOrExpanding(ContextWrapper c) {
    	PlaylistStatus status = readStatus(c);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper c) {
    	PlaylistStatus status = readStatus(c);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    
    //[=========================================================
    //[ IntentService Methods
    //[=========================================================

    @Override
    public void onCreate() {
        // The broadcast manager must exist before onHandleIntent, which uses it in every branch.
        super.onCreate();
        
        // Get a reference to the local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    
    /**
     * A loader in the middle of a save is left to finish; any pending or running loader in other
     * states and any expander are cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel any incomplete load/expand/save.
        if (status != PlaylistStatus.SAVING) {
	        if (loader != null && (loader.isPending() || loader.isRunning()))
	        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        } // else Don't cancel a save.
        if (expander != null && (expander.isPending() || expander.isRunning()))
        	expander.cancel();
        
        super.onDestroy();
    }
    

    /**
     * Each intent is processed here on the worker thread, after earlier intents have completed.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();

        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            // Load the playlist from file.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Falls back to one day when the extra is absent; createLoadIntent always supplies 0.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            	return;
            }
            Playlist p = loadPlaylist(filename, maxAgeMillisecs);
            // Any cancel signal overrides the status loadPlaylist set, including one from an
            // expander left over from an earlier request.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                // Set status to cancelled loading / broadcast cancellation.
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
    	        broadcastError(filename, null);
                return;
            }
            // A null result without cancellation means loadPlaylist set STALE, NOT_FOUND or
            // ERROR_LOADING, and that status name is sent with the broadcast.
            if (p == null)
            {
            	// Loading returned no playlist - broadcast that it wasn't loaded.
            	Intent failedBroadcastIntent = new Intent();
            	failedBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    			failedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    			// Add data to broadcast Intent.
    			failedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
    			failedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);

    			// Broadcast Intent.
    			broadcastManager.sendBroadcast(failedBroadcastIntent);
                return;
            }

            if (p != null) {
	            // Set status to loaded / broadcast.
	            Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		        // Stored before sending the broadcast, so receivers calling getCurrentPlaylist get
		        // this playlist.
		        loadedPlaylist = p;
		        
		        // Add data to broadcast Intent.
		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
		
		        // Broadcast Intent.
		        broadcastManager.sendBroadcast(broadcastIntent);
            }

        }
        else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	// Expansion works on whatever was last loaded, expanded or set through
        	// setCurrentPlaylist.
        	Playlist p = loadedPlaylist;
        	Playlist expanded = null;
        	String playlistBaseUrl = null;

        	if (p == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
    	        broadcastError(null, null);
        		return;
        	}
        	// The base playlist's id is kept for the error broadcasts that come after expansion.
        	playlistBaseUrl = p.id;
        	
			// Get the resource IDs for the arrays of values to expand the base Playlist with.
		    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, Resources.ID_NULL);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, Resources.ID_NULL);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, Resources.ID_NULL);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, Resources.ID_NULL);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expansion needs both the flag and a filename that is not the empty
            // string.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
			// Get a reference to this application's resources.
			Resources r = null;
            // A cancel that arrived before expansion started is reported with the base playlist's
            // id.
            if (cancelled) {
        		// Set status to cancelled expanding / broadcast error.
    	        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	        broadcastError(null, p.id);
    	        return;
        	}
			else if(p != null)
				r = getResources();
			if (r != null) {
			    // Create the expander and expand the Playlist using the resources.
			    expander = new Playlist.PlaylistExpander(p.id, p.title);
			    if (expander != null) {
			        String[] files = r.getStringArray(filesResId);
			        String[] titles = r.getStringArray(titlesResId);
			        String[] descriptions = r.getStringArray(descriptionsResId);
			        String[] trackTypes = r.getStringArray(trackTypesResId);
			        expander.author = p.author;
					expander.link = p.link;
					expander.description = p.description;
					expander.imageUrl = p.imageUrl;
					expanded = expander.expand(files, titles, descriptions, trackTypes).build();
			    }
			}
            // Checked after expansion because a cancel during expand() leaves the expander marked
            // cancelled.
            if ((expander != null && expander.isCancelled())) {
        		// Set status to cancelled expanding / broadcast error.
    	        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	        broadcastError(null, playlistBaseUrl);
    	        return;
        	}
            
            if (expanded != null) {
            	// Set status to expanded / broadcast.
            	setStatus(PlaylistStatus.EXPANDED);
            	// AudioService receives the base playlist p, not the expanded one.
            	AudioService.onPlaylistExpanded(p);

    	        if (expanded != null) {
	        	    Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			        // Replaced before the broadcast so receivers that call getCurrentPlaylist get
			        // the expanded playlist.
			        loadedPlaylist = expanded;
	
			        // Add data to broadcast Intent.
		        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
			
			        // Broadcast Intent.
			        broadcastManager.sendBroadcast(broadcastIntent);
    	        }
            	
                // savePlaylist then overwrites EXPANDED with SAVING and then SAVED or
                // ERROR_SAVING.
                if (saveAfterExpanding) {
                	savePlaylist(expanded, filename);
                }
            }
            else {
            	// Set status to error expanding / broadcast error.
    	        setStatus(PlaylistStatus.ERROR_EXPANDING);
    	        broadcastError(null, playlistBaseUrl);
    	        return;
            }
        }
        else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        	// Saves whatever loadedPlaylist currently holds; savePlaylist reports an error if it
        	// is null.
        	setStatus(PlaylistStatus.SAVING);
        	Playlist p = loadedPlaylist;
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	savePlaylist(p, filename);
        } else if (ACTION_CANCEL_OPERATION.equals(action)) {
        	// Cancelling a load, expand, or save operation is
        	// handled in onStartCommand(), so we can ignore it here.
        }
    }
    

    /**
     * This runs on the main thread before the intent is queued, which lets a cancel reach the
     * operation already running on the worker thread; the cancel intent itself is still passed to
     * super and ignored in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL_OPERATION.equals(intent.getAction())) {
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

}
