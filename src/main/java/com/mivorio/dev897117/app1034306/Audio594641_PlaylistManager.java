/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one action intent at a
 * time, and reports each outcome as a local broadcast. Every step goes through setStatus, which
 * keeps the status in a volatile field for outgoing broadcasts and also persists it to
 * SharedPreferences, where the static is…/readStatus helpers read it without a service instance.
 * Results are kept in the static currentPlaylist, which expand and save read, so a successful load
 * or setCurrentPlaylist must come before them. Cancellation arrives in onStartCommand on the main
 * thread and marks the running loader or expander, which the worker checks after its steps.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio594641_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; replaced only by a successful load or expand
	 * in onHandleIntent, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio594641_PlaylistManager() {
		super("Audio594641_PlaylistManager");
	}
	
	/**
	 * These actions are private, and within this class only createLoadIntent builds an intent for
	 * one of them.
	 */
	private static final String ACTION_EXPAND = "com.mivorio.dev897117.app1034306.Audio594641.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.mivorio.dev897117.app1034306.Audio594641.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev897117.app1034306.Audio594641.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev897117.app1034306.Audio594641.PlaylistManager.action.CANCEL";
	
	/**
	 * All of these are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
	 * in the same process get them.
	 */
	private static final String BROADCAST_ERROR = "com.mivorio.dev897117.app1034306.Audio594641.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev897117.app1034306.Audio594641.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1034306.Audio594641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev897117.app1034306.Audio594641.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1034306.Audio594641.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Used both on incoming action intents and on outgoing broadcasts; EXTRA_STATUS carries a
	 * PlaylistStatus name.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String KEY_STATUS = "STATUS";
	public static final String PREFS_NAME = "com.mivorio.dev897117.app1034306.Audio594641.PlaylistManager";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int, so the int multiplication does not
	 * overflow before widening; used as the default maximum cache age for a load.
	 */
	public static final long MAX_CACHE_MILLISECS_DAY = 24 * 60 * 60 * 1000;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * it is never reset, so later loads and expands on this instance also report cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Each is replaced per operation so that onStartCommand and onDestroy can cancel the one
	 * currently running.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set in onCreate; every broadcast method depends on it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * A maximum age of 0 makes loadPlaylist accept a cached playlist of any age, whereas an intent
	 * without the extra gets the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio594641_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Returns null when the playlist is stale, missing, unreadable, failed or cancelled. The
	 * stored status says which, except a cancel without an exception leaves LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxCacheMilliseconds) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
	    	// The start time is taken before load, so the age is measured against when the request
	    	// began. Example: timestamp 1,000 ms before start with a maximum of 86,400,000 gives
	    	// age 1,000 and FRESH; a timestamp later than start gives a negative age, which is
	    	// STALE unless the maximum is non-positive.
	    	long start = System.currentTimeMillis();
	    	loader.load(this, filename);
	    	if (!loader.isCancelled() && !loader.hasFailed()) {
	    		long age = start - loader.timestamp;
	    		// a non-positive maximum age accepts a cached playlist of any age
		    	if ((maxCacheMilliseconds <= 0L) || ((age >= 0L) && (age <= maxCacheMilliseconds))) {
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears about the playlist before onHandleIntent stores it in
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
		    	} else {
		    		setStatus(PlaylistStatus.STALE);
		    	}
	    	} else if (loader.hasFailed()) {
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
		} catch (FileNotFoundException e) {
			playlist = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			playlist = null;
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				String name = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = Enum.valueOf(PlaylistStatus.class, name);
			}
		}
		return status;
	}
	
	public static String getPrefix() {
		return PREFS_NAME + '.';
	}

	/**
	 * Lets other components seed the playlist that expand and save work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename is rejected with ERROR_SAVING and a BROADCAST_ERROR broadcast,
		// before any loader is created.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is stored before the loader is replaced, so if onDestroy runs now it sees SAVING
		// and leaves the write running.
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field feeds broadcastError, and the stored copy is what other components read through
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * ContextWrapper and reflect the last setStatus of any instance.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * EXTRA_STATUS comes from the status field, so each caller calls setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader doing a save is not cancelled, so a write in progress is not cut short; the
		// loader is cancelled by setting its state directly, while the expander uses cancel().
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stores the enum name, which readStatus turns back into a PlaylistStatus with
				// Enum.valueOf.
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
			// true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxCacheMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_CACHE_MILLISECS_DAY);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxCacheMilliseconds);  
			// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING through
			// BROADCAST_ERROR, and any playlist it returned is neither stored nor broadcast.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist == null) {
		        Intent broadcast = new Intent();
		        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			} else if (playlist != null) {
		        Intent broadcast = new Intent();
		        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the current playlist, so without a prior load or
			// setCurrentPlaylist it ends at ERROR_EXPANDING.
			final Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			// A missing extra yields 0, which is not a resource id, so getStringArray would throw
			// Resources.NotFoundException; callers must supply all four ids.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);  
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);  
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);  
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);  
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, because "".equals(null) is false, and is then
			// rejected inside savePlaylist with ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = this.getResources(); 
				if (resources != null) {
					// The expander gets the id, title and the metadata copied below, and expand
					// followed by build produces a new Playlist object.
					expander = new PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.description = playlist.description;
						expander.imageUrl = playlist.imageUrl;
						expander.author = playlist.author;
						expander.link = playlist.link;
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel during expand takes precedence over both the failure and the success
			// branches.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the playlist from before expansion, and is told before
				// currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(playlist);
				if (expandedPlaylist != null) {
			        Intent broadcast = new Intent();
			        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// With saving requested, the stored status goes EXPANDED, then SAVING, then SAVED
				// or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds; a null playlist or filename ends at
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
		
		return;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
