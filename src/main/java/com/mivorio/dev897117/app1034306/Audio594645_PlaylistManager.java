/*
 * Handles playlist load, expand and save requests from intents on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every status change goes through setStatus,
 * so the volatile field and the preference copy stay in step. The static currentPlaylist links the
 * actions: a successful load or expand stores its result there, and expand and save take their
 * input from it, so a load or a setCurrentPlaylist call must come first. Cancellation arrives
 * through onStartCommand on the main thread. It sets flags that the worker checks after loading
 * and around expansion.
 */
package com.mivorio.dev897117.app1034306;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev897117.app1034306.Playlist.PlaylistExpander;
import com.mivorio.dev897117.app1034306.Playlist.PlaylistLoader;
import com.mivorio.dev897117.app1034306.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles one intent at a time on a single worker thread. The status is kept in a
 * field and also written to shared preferences, so the static readStatus can read it from any
 * context.
 */
public class Audio594645_PlaylistManager extends IntentService {	
	/**
	 * Only the action and broadcast names use this prefix; the extras and the preference file
	 * spell out their own literal names, so callers must use these constants rather than rebuild
	 * the strings from the prefix.
	 */
	public static String getPrefix() { return "com.mivorio.dev897117.app1034306.Audio594645.PlaylistManager."; }
	
	// Constants for actions performed by PlaylistManager
	private static final String ACTION_LOAD = 			getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = 		getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = 			getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = 		getPrefix() + "action.CANCEL";

	// Constants for broadcasts by PlaylistManager
	private static final String BROADCAST_PLAYLIST_LOADED = 		getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =  	getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";	
	private static final String BROADCAST_PLAYLIST_EXPANDED = 		getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 			getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = 					getPrefix() + "broadcast.ERROR";
	
	// Constants for intent extras for PlaylistManager
	private static final String EXTRA_FILE = 					"com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";
	/**
	 * EXTRA_FILE is used by load, save and expand intents and by the loaded, not-loaded, saved and
	 * error broadcasts.
	 */
	private static final String EXTRA_STATUS = 					/*. (String) .*/"com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = 			/*. (String) .*/"com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = 			/*. (String) .*/"com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 			/*. (String) .*/"com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 	/*. (String) .*/"com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 		/*. (String) .*/"com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =  	/*. (String) .*/"com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS =       /*. (String) .*/"com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Constants for preferences for PlaylistManager
	private static final String PREF_FILE = 	"com.mivorio.dev897117.app1034306.Audio594645.PlaylistManager";
	/**
	 * Key inside PREF_FILE under which setStatus writes the status name and readStatus reads it
	 * back.
	 */
	private static final String PREF_STATUS = 	/*. (String) .*/"STATUS";
	
	// Flag to be set when service should be terminated
	private volatile boolean cancelled;	
	
	// Current status of PlaylistManager
	private volatile /*. (PlaylistStatus) .*/PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist outlives a service instance that is destroyed between intents and
	 * stays reachable through the static getter and setter.
	 */
	static private /*. (Playlist) .*/Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker replaces these while onStartCommand and onDestroy, on the main
	 * thread, read them to cancel.
	 */
	private volatile /*. (PlaylistLoader) .*/PlaylistLoader loader;
	private volatile /*. (PlaylistExpander) .*/PlaylistExpander expander;
	
	/**
	 * Assigned in onCreate; every broadcast helper depends on onCreate having run first.
	 */
	private  /*. (LocalBroadcastManager) .*/LocalBroadcastManager broadcastManager;
	
	/**
	 * The status is stored by its enum name, and readStatus parses it with valueOf. Renaming a
	 * PlaylistStatus constant therefore makes an already stored value throw. commit() writes
	 * synchronously, so the value is visible once this returns.
	 */
	private /*. (void) .*/ void putStatusPref(/*. (String) .*/final String name, /*. (PlaylistStatus) .*/final PlaylistStatus status) {
		/*. (SharedPreferences) .*/final SharedPreferences pref = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		// An early return here only skips the stored copy; setStatus has already updated the
		// field.
		if (pref == null) return;
		/*. (Editor) .*/final SharedPreferences.Editor editor = pref.edit();
		if (editor == null) return;
		editor.putString(name, status.name());
		editor.commit();
	}
	
	/**
	 * The field is set before the preference because the broadcast helpers read the field's name
	 * right after this call.
	 */
	private /*. (void) .*/ void setStatus(final /*. (PlaylistStatus) .*/PlaylistStatus status) {
		this.status = status;
		putStatusPref(PREF_STATUS, status);
	}
	
	/**
	 * Carries the current status name, so setStatus must be called before this for receivers to
	 * see the matching error kind.
	 */
	private /*. (void) .*/ void broadcastError(final /*. (String) .*/String filename, final /*. (String) .*/String playlistId) {
		/*. (Intent) .*/final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);    	
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) broadcastIntent.putExtra(EXTRA_FILE, filename);
    	if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	private /*. (void) .*/ void broadcastSaved(final /*. (String) .*/String filename) {
		/*. (Intent) .*/final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILE, filename);
    	broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@SuppressWarnings("synthetic-access")
	private /*. (void) .*/ void savePlaylist(final /*. (Playlist) .*/Playlist playlist, final /*. (String) .*/String filename) {
		// A null or empty filename, or no playlist, reports ERROR_SAVING at once without creating
		// a loader.
		if ((playlist == null) || (filename == null) || "".equals(filename)) { 
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before the loader field is replaced, so onDestroy, which skips the loader
		// while the status is SAVING, leaves this save running.
		setStatus(PlaylistStatus.SAVING);
		
		// Set loader for playlist so it can save itself
		loader = new PlaylistLoader(playlist);
		if (loader == null) return;
		
		// Save the playlist
		try {
			// The loader wraps the given playlist and writes it; a thrown IOException turns into
			// ERROR_SAVING and an error broadcast instead of SAVED.
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
		}
	}
	
	/*. (Intent) .*/ static Intent createLoadIntent(final Context context, final /*. (String) .*/String filename) {
		final /*. (Intent) .*/Intent intent = new Intent(ACTION_LOAD, null, context, Audio594645_PlaylistManager.class);
		intent.putExtra(EXTRA_FILE, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so loads started with
		// this intent accept a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	};
	
    /**
     * The name is passed to IntentService for its worker thread.
     */
    public Audio594645_PlaylistManager() {
        super("Audio594645_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Local broadcasts are delivered only to receivers registered in this app's process.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * The loader is cancelled by setting its state directly. The expander is cancelled through its
     * cancel method. Both happen only if the object is pending or running.
     */
    @Override
    public void onDestroy() {
    	// Kill loader if currently busy
    	if ((status != PlaylistStatus.SAVING) &&
    		(loader != null) && (loader.isPending() || loader.isRunning()))
    	    loader.state = LoaderState.CANCELLED;
    	
    	// Kill expander if currently busy
    	if ((expander != null) && (expander.isPending() || expander.isRunning())) 
    		expander.cancel();
    	
    	super.onDestroy();
    }
    
    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancel
     * reported by open() leaves the status unchanged; the other cases set it.
     */
    private /*. (Playlist) .*/Playlist loadPlaylist(final String filename, final long maxage) {
    	/*. (Playlist) .*/Playlist playlist = null;
    	
    	// Set loader so it can load the playlist
    	loader = new PlaylistLoader();
    	if (loader == null) return null;
    	
    	// Load the playlist
    	try {
    		// now is taken before load, so the age is measured against the moment the load began.
    		final long now = System.currentTimeMillis();
    		loader.load(this, filename);
    		if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
    		if (loader.isCancelled() || loader.hasFailed()) return null;
			// Example: with maxage 86,400,000 and a timestamp 1,000 ms before now, age is 1,000
			// and the file is fresh. A timestamp after now gives a negative age and is treated as
			// stale.
			final long age = now - loader.timestamp;
    		if ((maxage > 0) && ((age < 0) || (age > maxage))) {
    			setStatus(PlaylistStatus.STALE);
    			return null;
    		}
			// read is reached only after the failure, cancel and age checks pass.
			playlist = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the playlist here; currentPlaylist is set later by
			// onHandleIntent, and only if no cancel was seen.
			AudioService.onPlaylistLoaded(playlist);
    	} catch (FileNotFoundException e) {
    		// FileNotFoundException is a subclass of IOException, so this catch must stay first
    		// for a missing file to give NOT_FOUND instead of ERROR_LOADING.
    		setStatus(PlaylistStatus.NOT_FOUND);
    	} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	// A null intent is ignored and leaves the status as it was.
    	if (intent == null) return;    	
        final /*. (String) .*/String action = intent.getAction();        
        
        if (ACTION_LOAD.equals(action)) {
        	// LOADING is stored before the filename is checked, so even a rejected request passes
        	// through LOADING.
        	setStatus(PlaylistStatus.LOADING);
        	
        	/*. (String) .*/String filename = intent.getStringExtra(EXTRA_FILE);
        	// The default of 86,400,000 ms (24 hours) applies only to intents without this extra;
        	// createLoadIntent always puts 0.
        	long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        	
        	// Dismiss immediately if don't have filename
        	if ((filename == null) || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            	return;
        	}
        	
        	/*. (Playlist) .*/Playlist playlist = loadPlaylist(filename, maxage);
        	
        	// Dismiss if user cancelled loading
        	if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
        		// Any cancel flag wins, even if a playlist was loaded. That playlist is then
        		// dropped and currentPlaylist keeps its old value.
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
            	return;
        	}
        	
        	// If loaded playlist, broadcast that playlist loaded
        	if (playlist != null) {
        		if (playlist == null) return;
        		/*. (Intent) .*/final Intent broadcastIntent = new Intent();
        		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		// currentPlaylist is replaced only on a successful, uncancelled load; later expand
        		// and save requests work on it.
        		currentPlaylist = playlist;
        		broadcastIntent.putExtra(EXTRA_FILE, filename);
        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        		broadcastManager.sendBroadcast(broadcastIntent);        
        	} else {
        		final Intent broadcastIntent = new Intent();
        		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart for
        		// the same NOT_LOADED action.
        		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        		broadcastIntent.putExtra(EXTRA_FILE, filename);
        		broadcastManager.sendBroadcast(broadcastIntent);        
            }
        	
        } else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	
        	// Dismiss immediately if playlist is null
        	/*. (Playlist) .*/Playlist playlist = null;        	 
        	// The static is copied to a local once, so a setCurrentPlaylist call during expansion
        	// cannot change the playlist being expanded.
        	final /*. (Playlist) .*/Playlist playlistToExpand = currentPlaylist;
        	if (playlistToExpand == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
            	return;
        	}
        	
        	// Get ID of playlist to expand
        	/*. (String) .*/String playlistId = playlistToExpand.id;        	
        	
        	// Get the expanded playlist
        	if (!cancelled) {
	        	if (playlistToExpand != null) {
	        		final Resources resources = getResources();
	        		if (resources != null) {
	        			expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
	        			if (expander != null) {
	        				// A missing id extra defaults to 0. The four ids must name
	        				// string-array resources, or getStringArray throws
	        				// Resources.NotFoundException.
	        				final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			        		final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			        		final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			        		final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			        		final String[] files = resources.getStringArray(files_res_id);
			        		final String[] titles = resources.getStringArray(titles_res_id);
			        		final String[] descriptions = resources.getStringArray(descriptions_res_id);
			        		final String[] track_types = resources.getStringArray(track_types_res_id);
			        		
			        		// Copy properties from original playlist
			        		expander.description = playlistToExpand.description;
			        		expander.author = playlistToExpand.author;
			        		expander.link = playlistToExpand.link;
			        		expander.imageUrl = playlistToExpand.imageUrl;
			        		// The result is a new playlist; the original stays in currentPlaylist
			        		// until expansion succeeds.
			        		playlist = expander.expand(files, titles, descriptions, track_types).build();
	        			}
	        		}
	        	}
        	} else {
        		// The cancelled flag was already set before expansion began, so no expander is
        		// created for this request.
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlistToExpand.id);
        		return;
        	}
        	
        	// Dismiss if user cancelled while expanding
        	if ((expander != null) && expander.isCancelled()) {
        		// Catches a cancel made by onStartCommand or onDestroy while expand was running;
        		// the expanded result is thrown away.
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlistId);
            	return;
        	}
        	
        	// An empty filename turns saving off here. A null filename passes this test, but
        	// savePlaylist then reports ERROR_SAVING.
        	final boolean shouldSave = !"".equals(intent.getStringExtra(EXTRA_FILE)) && 
        				 							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	final String filename = intent.getStringExtra(EXTRA_FILE);
        	
        	if (playlist != null) {
        		setStatus(PlaylistStatus.EXPANDED);
        		// AudioService is passed the playlist as it was before expansion; the expanded one
        		// is held in playlist.
        		AudioService.onPlaylistExpanded(playlistToExpand);	
        		
        		if (playlist != null) {
            		/*. (Intent) .*/final Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// currentPlaylist becomes the expanded playlist before any save, so a later
            		// ACTION_SAVE writes the expanded version.
            		currentPlaylist = playlist;
            		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            		broadcastManager.sendBroadcast(broadcastIntent);        
            	}
        		
        		// The save runs inside this same handler, so the status moves from EXPANDED to
        		// SAVING, then to SAVED or ERROR_SAVING, and a second broadcast follows the
        		// EXPANDED one.
        		if (shouldSave) savePlaylist(playlist, filename);
        	} else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, playlistId);
        	}
       
        } else if (ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	
        	/*. (Playlist) .*/Playlist playlist = currentPlaylist;
        	String filename = intent.getStringExtra(EXTRA_FILE);
        	
        	// Saves whatever currentPlaylist holds at this moment; if it is null, the request ends
        	// as ERROR_SAVING.
        	savePlaylist(playlist, filename);
        	
        // Cancelling is handled in onStartCommand
        } else if (ACTION_CANCEL.equals(action)) {
        }
    }


	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread as each intent arrives, so a cancel reaches a
		// busy worker right away instead of waiting in the queue.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			// The cancelled flag is never cleared in this class, so every later request handled by
			// this instance also sees a cancel.
			if (loader != null) loader.state = LoaderState.CANCELLED;
        	if (expander != null) expander.cancel();
        	
        	// Without a start id, stopSelf stops the service whatever else was started.
        	// IntentService's onDestroy quits its looper, so intents still queued are not handled.
        	stopSelf();
		} 
		// The cancel intent is still handed to super and queued, and onHandleIntent treats it as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}
	
	static PlaylistStatus readStatus(final ContextWrapper context_wrapper) {
		/*. (PlaylistStatus) .*/PlaylistStatus status = PlaylistStatus.UNKNOWN;
		/*. (SharedPreferences) .*/SharedPreferences pref = context_wrapper.getSharedPreferences(
				PREF_FILE, 
				Context.MODE_PRIVATE
		);
		// If nothing has been stored yet, the result is UNKNOWN.
		if ((pref == null) || !pref.contains(PREF_STATUS)) return status;
		status = PlaylistStatus.valueOf(
			pref.getString(
				PREF_STATUS, 
				PlaylistStatus.UNKNOWN.name() 
			)
		);
		return status;
	}
	
	static /*. (Playlist) .*/Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Lets callers choose the playlist that the next expand or save will use.
	 */
	static /*. (void) .*/ void setCurrentPlaylist(final /*. (Playlist) .*/Playlist playlist) { currentPlaylist = playlist; }
	
	static boolean isExpanding(final ContextWrapper context_wrapper) {
		return readStatus(context_wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context_wrapper) {
		final PlaylistStatus status = readStatus(context_wrapper);
		// EXPANDING counts as loading here and as saving in isSavingOrExpanding.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * True while a save or an expansion is recorded in the preferences.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context_wrapper) {
		final PlaylistStatus status = readStatus(context_wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
}
