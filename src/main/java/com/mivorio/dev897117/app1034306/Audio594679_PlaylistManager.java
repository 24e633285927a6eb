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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on a worker thread, and reports results as
 * local broadcasts. Status is kept in memory and in shared preferences, so the static queries
 * below work from any context.
 */
public class Audio594679_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.mivorio.dev897117.app1034306.Audio594679.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev897117.app1034306.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev897117.app1034306.Audio594679.PlaylistManager";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	// One day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	private static final String PREFS_STATUS = "STATUS";
	
	protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static so that a playlist loaded or expanded by one request is there for later expand and
	 * save requests, which take no playlist in their intent.
	 */
	private static Playlist lastPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
   	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Audio594679_PlaylistManager() {
		super("Audio594679_PlaylistManager");
	}
	
	/**
	 * Get intent that will attempt to load a playlist from a file.
	 * 
	 * @param context The context.
	 * @param fileName The full path name for the file from which to load the playlist.
	 * @return The intent to be sent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio594679_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of zero turns off the age check in loadPlaylist, so this load accepts a file
		// of any age. Load intents without this extra get the one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return intent;
	}
	
	/**
	 * Attempt to load a playlist from a file.
	 *
	 * @param fileName The full path name for the file from which to load the playlist.
	 * @param maxAgeMillis If greater than zero, only load the playlist if newer than this.
	 * @return The playlist that was loaded from the file.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before loading, so the load's own duration is not counted in the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = now - loader.timestamp;
					// For example, with a max age of 86400000 and a file stamped 90000000 ms
					// before now, the result is STALE. A timestamp in the future gives a negative
					// age and is also STALE. If the loader was cancelled without an exception,
					// the status stays as the caller set it and null is returned.
					if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
						// Loaded file is older than the maximum age. 
						setStatus(PlaylistStatus.STALE);
					} else { 
						// Loaded file is recent enough.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Read the last saved playlist status from shared preferences.
	 * 
	 * @param context
	 * @return the saved status, or UNKNOWN if none was saved
	 */
	  
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 
				Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
		if (prefs != null && prefs.contains(PREFS_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * Save a playlist to a file.
	 * @param playlist The playlist to save.
	 * @param fileName The full path name of the file in which to save the playlist.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, or a null or empty file name, goes to the error path at the end. There
		// the status becomes ERROR_SAVING and the given file name, possibly null, is broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				// Returning here skips the error report below. An IOException falls through to it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Save status in memory for easy retrieval, and also in shared preferences, in case this
	 * application gets unloaded from memory. 
	 * @param status status to save.
	 */
	private void setStatus(PlaylistStatus status) {
		// readStatus reads only the preference, so the static queries see this value even in a new
		// process.
		this.status = status;
		writeStatusPref(PREFS_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);		
	}
	
	private void writeStatusPref(String key, PlaylistStatus status) {
		
		// Save status string in playlist manager's shared preferences, so it can
		// still be read if this application is unloaded and reloaded.
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a readStatus that follows
				// sees the new value.
				editor.commit();
			}		
		}
	}
	
	/**
	 * Broadcast an error with the current status.
	 * @param fileName file name to include, if not null
	 * @param playlistId playlist id to include, if not null
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the intent is built, so callers must set the error status before
		// calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) 
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper appContext) {
		return readStatus(appContext) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper appContext) {
		PlaylistStatus status = readStatus(appContext);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper appContext) {
		PlaylistStatus status = readStatus(appContext);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager =  LocalBroadcastManager.getInstance(this);
		
	}
	
	@Override
	public void onDestroy() {
        // A save in progress is left to finish. Only a loader that is still running, and any
        // expander, are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null 
        		&& (loader.isPending() || loader.isRunning()))
        	loader.state = PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
        	expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(
			Intent intent) {
		Resources resources = null;
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS,
						DEFAULT_MAX_AGE_MILLISECS);
				if (fileName != null && !"".equals(fileName)) 
					playlist = loadPlaylist(fileName, maxAgeMillis);
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
					
				// Cancellation may arrive through onStartCommand during the load. It is checked
				// afterwards, so it wins over a playlist that did load.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent notifyIntent = new Intent();
							notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so that receivers calling getCurrentPlaylist
							// see this playlist.
							lastPlaylist = playlist;
							notifyIntent.putExtra(EXTRA_FILENAME, fileName);
							notifyIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(notifyIntent);
						}
					} else {
						// broadcast an intent saying the playlist wasn't loaded.

						Intent notifyIntent = new Intent();
						notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						notifyIntent.putExtra(EXTRA_STATUS, status.name());
						notifyIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(notifyIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion works on lastPlaylist, so a load must have succeeded first.
				Playlist expanded = lastPlaylist;
				if (expanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = expanded.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descRessId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns saving off. A null one still reaches savePlaylist,
				// which reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        		if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expanded.id);
					return;
        		} else if (expanded != null 
        				&& (resources = getResources()) != null) {
        			// The expander takes the loaded playlist's id and title, so broadcasts carry
        			// the same id captured above.
        			expander = new PlaylistExpander(expanded.id, expanded.title);
        			if (expander != null) {
        				String[] files = resources.getStringArray(filesResId);
        				String[] titles = resources.getStringArray(titlesResId);
        				String[] descs = resources.getStringArray(descRessId);
        				String[] trackTypeStrings = resources
        						.getStringArray(trackTypesResId);
            			
            			expander.description = expanded.description;
            			expander.author = expanded.author;
            			expander.link = expanded.link;
            			expander.imageUrl = expanded.imageUrl;

            			playlist = expander
        					.expand(files, titles, descs,
    						trackTypeStrings).build();
        			}
        		} 

				// The expander can be cancelled from onStartCommand or onDestroy while it builds.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
        		if (playlist != null) {
        			setStatus(PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(expanded);
            		if (playlist != null) {
            			Intent notifyIntent = new Intent();
            			notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            			notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			// Replaces lastPlaylist with the expanded playlist, so a later save
            			// request writes the expanded tracks.
            			lastPlaylist = playlist;
            			notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            			broadcastManager.sendBroadcast(notifyIntent);
            		}
        			// Saving happens after the expanded broadcast, and its status replaces
        			// EXPANDED.
        			if (saveAfterExpanding) 
        				savePlaylist(playlist, fileName);
        		} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
       		}    	
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever lastPlaylist holds. A null one yields ERROR_SAVING.
				savePlaylist(lastPlaylist, fileName);    		
			} else if (ACTION_CANCEL.equals(action)) {
				
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags,
			int startId) {
		if (intent != null) {
			// Cancel is handled here on the calling thread, because onHandleIntent would only
			// reach it after the running request ends. stopSelf triggers onDestroy, which cancels
			// anything still running.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
		        if (loader != null)
		        	loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
		        	expander.cancel();
				stopSelf();
			}
		}
		// Cancel intents are passed on too and reach onHandleIntent, where they do nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
