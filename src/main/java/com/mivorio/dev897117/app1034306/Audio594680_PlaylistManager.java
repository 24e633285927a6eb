package com.mivorio.dev897117.app1034306;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. CANCEL is
 * acted on in onStartCommand on the main thread, so it can reach a request that is already
 * running. Status is kept in shared preferences so clients can read it through the static helpers
 * without binding.
 */
public class Audio594680_PlaylistManager extends IntentService {

	/**
	 * Prefix to place ahead of action and broadcast names
	 */
	public static String getPrefix() {
		// Every action and broadcast name is built from this prefix. The intent filters in
		// onHandleIntent and onStartCommand, and any receivers, only match while it stays the
		// same.
		return "com.mivorio.dev897117.app1034306.Audio594680.PlaylistManager.";
	}

	/**
	 * loadPlaylist()
	 * 
	 * Load a playlist from a file
	 * 
	 * @param fileName Name of file to load
	 * @param maxFileAge Maximum number of millisecs of age of file to allow
	 * @return Playlist loaded from file, may be null
	 */
	private Playlist loadPlaylist(String fileName, long maxFileAge) {
		// Returns null when the file is stale, missing, unreadable, cancelled or failed. The
		// status then says which of these happened.
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();		
		if(loader != null) {
			try {
				// The current time is taken before the file is opened, so the age is measured from
				// the start of the request.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// If the loader failed without throwing, ERROR_LOADING is set here; a cancelled
				// loader sets no status, and the caller reports CANCELLED_LOADING.
				if(!(loader.isCancelled() || loader.hasFailed())) {
					long fileDate = loader.timestamp;
					long timeDiff = now - fileDate;
					
					// A maxFileAge of zero or less turns the age check off. A file dated in the
					// future counts as stale. Example: a maxFileAge of 86400000 with a file
					// written 25 hours ago gives a timeDiff of 90000000, so the file is STALE and
					// no playlist is returned.
					if(maxFileAge > 0 && 
							(timeDiff < 0 || timeDiff > maxFileAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);					
					
						// AudioService is told about the playlist before the caller makes it the
						// shared current playlist.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * getCurrentPlaylist()
	 * 
	 * Return the current playlist.
	 * 
	 * @return Current playlist, may be null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * readStatus()
	 * 
	 * Return the playlist status stored in the preferences.
	 * 
	 * @return One of the playlist status values
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		// Returns UNKNOWN when no status has been stored yet. valueOf throws if the stored name
		// matches no constant, so renaming a PlaylistStatus constant breaks reading values stored
		// earlier.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// This preferences file name must match the one in putStatusPreference.
		SharedPreferences preferences = c.getSharedPreferences(
				"com.mivorio.dev897117.app1034306.Audio594680.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains("STATUS")) {
			String strResult = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());			
			result = PlaylistStatus.valueOf(strResult);
		}
		return result;
	}
	
	/**
	 * isExpanding
	 * 
	 * Static worker for client to call to find out if playlist is
	 * currently being expanded
	 * 
	 * @param c Context   
	 * @return Flag indicating if a playlist is currently being expanded
	 */
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * isLoadingOrExpanding
	 * 
	 * Static worker for client to call to find out if playlist is currently being loaded
	 * 
	 * @param c Context   
	 * @return Flag indicating if a playlist is currently being loaded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		// EXPANDING counts as loading here and also as saving in isSavingOrExpanding.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * isSavingOrExpanding
	 * 
	 * Static worker for client to call to find out if playlist is currently being saved
	 * 
	 * @param c Context   
	 * @return Flag indicating if a playlist is currently being saved
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// Playlist shared with clients
	private static Playlist currentPlaylist;

	/**
	 * setCurrentPlaylist()
	 * 
	 * Set the playlist shared with clients.
	 * 
	 * @param p The new current playlist
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * savePlaylist()
	 * 
	 * Save the current playlist to a specific file.
	 * 
	 * @param playlistToSave The playlist to save
	 * @param fileName The file to save it to.
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName) {								
		// A null playlist, or a null or empty file name, ends in ERROR_SAVING and an error
		// broadcast.
		if (playlistToSave != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlistToSave);
			if(loader != null) {			
				try {
					loader.save(this, fileName);
            		setStatus(PlaylistStatus.SAVED);
            		broadcastPlaylistSaved(fileName);
            		// Returning here skips the error path below. An IOException falls through to
            		// it.
            		return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		// The status must be set before broadcastError, because the broadcast reads the status
		// field.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * broadcastPlaylistSaved()
	 * 
	 * Broadcast that a playlist has been saved.
	 * 
	 * @param fileName Name of file the playlist was saved to
	 */
	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * setStatus()
	 * 
	 * Record a new status for the playlist and save it to a preference.
	 * 
	 * @param newStatus The new status of playlist loading / expansion
	 */
	private void setStatus(PlaylistStatus newStatus){
		// The field is updated before the preference is written, so broadcasts sent afterwards
		// report the new status. commit writes synchronously, on the worker thread when called
		// from onHandleIntent.
		status = newStatus;
		putStatusPreference("STATUS", newStatus);
	}
	
	/**
	 * putStatusPreference()
	 * Set the status in the share preferences
	 * @param name Name of property to place status in
	 * @param newStatus Value of status to place in property
	 */
	private void putStatusPreference(String name, PlaylistStatus newStatus) {
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev897117.app1034306.Audio594680.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(name, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * broadcastError()
	 * 
	 * Broadcast an error in handling a playlist.
	 * 
	 * @param fileName Name of file that was being handled, may be null.
	 * @param playlistID ID of playlist that was being handled, may be null.
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers set the error status before calling
		// this.
		broadcastIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS", status.name());
		if (fileName!=null) {
				broadcastIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistID!=null) {
			broadcastIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * createLoadIntent()
	 * 
	 * Create an intent to ask PlaylistManager to load a playlist from a file.
	 * 
	 * @param fileName Name of file to load.
	 * @return Intent setup with playlist name and load action tag
	 */
	static Intent createLoadIntent(Context c, String fileName) {
		// An explicit intent aimed at this service.
		Intent result = new Intent(getPrefix() + "action.LOAD", null, c, Audio594680_PlaylistManager.class);
		result.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 turns off the age check, so loads started through this intent are never
		// STALE.
		result.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}
	
	// Used to report state of current playlist load / expansion
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Broadcast manager for sending notifications to clients
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	// Loader for a playlist
	private volatile Playlist.PlaylistLoader loader;
	
	// Expander for a playlist
	private volatile Playlist.PlaylistExpander expander;
	
	// Flag indicating if playlist start was cancelled
	private volatile boolean cancelled;

	/**
	 * PlaylistManager()
	 * 
	 * Simple constructor for superclass.
	 */
	public Audio594680_PlaylistManager() {
		// Names the worker thread.
		super("Audio594680_PlaylistManager");
	}

	/**
	 * onCreate()
	 * 
	 * Standard callback from framework within service.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts go through LocalBroadcastManager, so only receivers inside this app's process
		// get them.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * onDestroy()
	 * 
	 * Standard callback from framework within service.
	 */
	@Override
	public void onDestroy() {
		// This runs on the main thread while the worker may still be busy. The loader is not
		// cancelled while the status is SAVING.
		if(status != PlaylistStatus.SAVING && loader != null) {
			if(loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null) {
			if(expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * onHandleIntent()
	 * 
	 * Standard callback from framework within service.
	 * 
	 * @param startIntent Description of what was requested
	 */
	@Override
	protected void onHandleIntent(Intent startIntent) {
		if (startIntent != null) {
			final String action = startIntent.getAction();
			if ((getPrefix() + "action.LOAD").equals(action)) {
				// LOADING is stored before the load starts so isLoadingOrExpanding reports it.
				setStatus(PlaylistStatus.LOADING);
								
				// Load the playlist
				String fileName = startIntent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME");
				// Used only when the extra is missing. 24*60*60*1000 = 86400000 ms, one day, which
				// still fits in an int.
				long maxFileAge = startIntent.getLongExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
				Playlist result = null;
				if(fileName != null && !"".equals(fileName)) {
					result = loadPlaylist(fileName, maxFileAge);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// Once a cancel has arrived, the result is dropped even if the load succeeded.
				// cancelled is only ever set to true, so it stays set for this service instance.
				if (cancelled || (loader != null && loader.isCancelled()) || expander != null && expander.isCancelled()) {
         			setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if(result != null) {
					if (result != null) {
						// Broadcast a intent saying that playlist has been loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Pass playlist to other clients
						Audio594680_PlaylistManager.setCurrentPlaylist(result);

						broadcastIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", fileName);
						broadcastIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", result.id);						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The STATUS extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
					// apart.
					broadcastIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}

			else if ((getPrefix() + "action.EXPAND").equals(action)) {
				// Expansion works on the shared current playlist. If none is loaded, it ends in
				// ERROR_EXPANDING with no file name or ID.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist result = null;
				Playlist loadedList;
								
				String menuTag;				
				
				loadedList = Audio594680_PlaylistManager.getCurrentPlaylist();
				int fileNamesResID = 0;
				int titlesResID = 0;		
				int descriptionsResID = 0;
				int trackTypesResID = 0;
		
				if(loadedList != null) {
					
					menuTag = loadedList.id;
					fileNamesResID = startIntent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID", 0); 
					titlesResID = startIntent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResID = startIntent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResID = startIntent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String fileName = startIntent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME");
					boolean saveRequested = false;
					// A save is only considered when the file name is not empty. A null name still
					// passes, and savePlaylist then reports ERROR_SAVING.
					if(!"".equals(fileName)) {
						saveRequested = startIntent.getBooleanExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					// Was cancelled before we even started?
					if (cancelled) {
    					result = null;
         				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedList.id);
						return;
					}
					else if(loadedList != null) {   		
						Resources vResources = getResources();
						if(vResources != null) {
							expander = new Playlist.PlaylistExpander(loadedList.id, loadedList.title);
							if(expander != null) {

								String[] selectionFiles = vResources.getStringArray(fileNamesResID);					
								String[] selectionTitles = vResources.getStringArray(titlesResID);
								String[] selectionDescriptions = vResources.getStringArray(descriptionsResID);
								String[] selectionIsTracks = vResources.getStringArray(trackTypesResID);						

								// The loaded list's display settings are copied so the expanded
								// playlist keeps them.
								expander.description = loadedList.description;
								expander.imageUrl = loadedList.imageUrl;
								expander.author = loadedList.author;
								expander.link = loadedList.link;
								
								result = expander.expand(selectionFiles, selectionTitles, selectionDescriptions, selectionIsTracks).build();	
							}
							else {
								result = null;
							}
						}
						else {
							result = null;
						}
					}
					else {
						result = null;
					}

					//  Check if we were cancelled
					if (expander != null && expander.isCancelled()) {
         				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, menuTag);
						return;
					}

					if (result != null) {            		
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the list as loaded, not the expanded result.
						AudioService.onPlaylistExpanded(loadedList);

						if(result != null) {
							// Broadcast a intent saying that playlist has been expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Pass playlist to other clients
							Audio594680_PlaylistManager.setCurrentPlaylist(result);
							broadcastIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", result.id);						
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if(saveRequested) {
							// Save the expanded playlist
							savePlaylist(result, fileName);
						}
					}
					else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, menuTag);
					}
				}
				else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if ((getPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String fileName = startIntent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME");
				// Saves whatever the shared current playlist is at this point.
				savePlaylist(Audio594680_PlaylistManager.getCurrentPlaylist(), fileName);
			}

			else if ((getPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * onStartCommand()
	 * 
	 * Standard callback from framework within service.
	 * 
	 * @param startIntent Description of what was requested
	 * @param flags Start request flags given by framework
	 * @param startID Unique identifier of this start request given by framework
	 */
	@Override
	public int onStartCommand(Intent startIntent, int flags, int startID) {
			
		// Check if this startup was to cancel something
		if (startIntent != null) {
			// The cancel takes effect here before the intent is queued. The intent still reaches
			// onHandleIntent later, where CANCEL does nothing.
			final String action = startIntent.getAction();			
			if ((getPrefix() + "action.CANCEL").equals(action)) {
				cancelled  = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();	
			}
		}
		
		// The superclass queues the intent for the worker thread and supplies the return value.
		return super.onStartCommand(startIntent, flags, startID);
	}
}
