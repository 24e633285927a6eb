/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and records a PlaylistStatus in private shared
 * preferences that the static readStatus-based helpers read back. The loaded or expanded playlist
 * is kept in the static currentPlaylist, which EXPAND and SAVE read, so a LOAD or a
 * setCurrentPlaylist call must come first. Cancellation arrives through onStartCommand on the main
 * thread. It sets the volatile cancelled flag and cancels the active loader or expander while
 * onHandleIntent may still be running, and the handler checks these flags after each long step.
 */
package com.mivorio.dev897117.app1034306;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio594626_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.mivorio.dev897117.app1034306.Audio594626.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev897117.app1034306.Audio594626.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev897117.app1034306.Audio594626.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev897117.app1034306.Audio594626.PlaylistManager.action.CANCEL";
	
	/**
	 * Key under which the name of the current PlaylistStatus is stored; readStatus and putStatus
	 * must use the same preferences file and key.
	 */
	private static final String STATUS_KEY = "STATUS";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev897117.app1034306.Audio594626.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1034306.Audio594626.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev897117.app1034306.Audio594626.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1034306.Audio594626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev897117.app1034306.Audio594626.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_STATUS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Mirrors the last value given to setStatus; broadcastError and the NOT_LOADED broadcast read
	 * it, so it must be set before they send. It is volatile because onDestroy reads it on the
	 * main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set only by a CANCEL in onStartCommand and never reset, so on this instance a later LOAD
	 * with a filename ends as CANCELLED_LOADING and a later EXPAND with a current playlist ends as
	 * CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * loader and expander hold the job in progress so the main thread can cancel it; loader is
	 * replaced by both loadPlaylist and savePlaylist.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio594626_PlaylistManager() {
		super("Audio594626_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored. Otherwise it converts the stored name back
	 * with valueOf, which throws IllegalArgumentException if the string is not a PlaylistStatus
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev897117.app1034306.Audio594626.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS_KEY)) {
		        returnStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return returnStatus;
	}
	
	public static String getPrefix() {
		return "com.mivorio.dev897117.app1034306.Audio594626.PlaylistManager.";
	}
	
	// Write the status to the shared preferences
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev897117.app1034306.Audio594626.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes to disk before returning; here that happens on the worker thread.
				edit.commit();
			}
		}
	}
	
	// Set the status and stash it in the shared preferences
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		putStatus(STATUS_KEY, status);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING, loader is the one savePlaylist created for the write, so it
		// is left running; any other pending or running loader is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // A LOAD with a missing or empty filename ends at once with ERROR_LOADING. Otherwise
            // loadPlaylist leaves FRESH, STALE, NOT_FOUND or ERROR_LOADING in status, and the
            // result is checked for cancellation before it is reported.
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Defaults to 86400000 ms, which is 24 hours; createLoadIntent passes 0, which
            	// turns the age check in loadPlaylist off.
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L);
            	Playlist aPlaylist = null;
            	if (filename != null && !"".equals(filename)) {
            		aPlaylist = loadPlaylist(filename, maxAge);
	            	// Cancellation can arrive while loadPlaylist runs, so it is checked after
	            	// loadPlaylist returns; a cancelled load is reported as an error even when a
	            	// playlist was read.
	            	if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
		            	if (aPlaylist != null) {
		            		if (aPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only when a load is reported, so a
								// cancelled or failed load leaves the previous playlist in place.
								currentPlaylist = aPlaylist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
		            		}
		            	} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status left by loadPlaylist, for example STALE or NOT_FOUND,
							// tells receivers why nothing was loaded.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
		            	}
	            	} else {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
	            	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	// An EXPAND rebuilds currentPlaylist from four string-array resources whose ids
            	// come in the intent; with no current playlist it fails with ERROR_EXPANDING.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist aPlaylist = null;
            	final Playlist p = currentPlaylist;
            	String playlistId;
            	boolean saveAfterExpanding = false;
            	String filename = null;
            	if (p != null) {
            		playlistId = p.id;
                	// An id extra that is absent leaves 0, which is never a valid resource id, so
                	// getStringArray below would throw Resources.NotFoundException; callers must
                	// pass all four ids.
                	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	filename = intent.getStringExtra(EXTRA_FILENAME);
                	// An empty filename keeps saveAfterExpanding false.
                	if (!"".equals(filename)) {
                		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	}
                	if (!cancelled) {
                		if (p != null) {
	            			Resources res = getResources();
	            			if (res != null) {
	            				expander = new Playlist.PlaylistExpander(p.id, p.title);
	            				if (expander != null) {
	            					String[] files = res.getStringArray(filesResId);
	            					String[] titles = res.getStringArray(titlesResId);
	            					String[] descriptions = res.getStringArray(descriptionsResId);
	            					String[] trackTypes = res.getStringArray(trackTypesResId);
	            					// The expander gets the current playlist's id, title and
	            					// metadata so the rebuilt playlist keeps them; only the items
	            					// come from the resources.
	            					expander.description = p.description;
	            					expander.imageUrl = p.imageUrl;
	            					expander.author = p.author;
	            					expander.link = p.link;
	            					// Expand the items that are in hand...
	            					final Playlist.PlaylistExpander expandInHand
	            						= expander.expand(files, titles, descriptions, trackTypes);
	            					aPlaylist = expandInHand.build();
	            				}
	            			}
                		}
                	} else {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, p.id);
                		return;
                	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(filename, null);
            		return;
            	}
            	// cancel() can be called from onStartCommand or onDestroy while expand runs, so a
            	// built result is discarded here with CANCELLED_EXPANDING.
            	if ((expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
                	return;
            	}
            	if (aPlaylist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		// AudioService is handed p, the playlist as it was before expanding, before
            		// currentPlaylist is replaced by the expanded one.
            		AudioService.onPlaylistExpanded(p);
            		if (aPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = aPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
            		}
            		// Saving runs after the EXPANDED broadcast, so receivers get that first and
            		// then SAVED or an error from savePlaylist.
            		if (saveAfterExpanding) {
            			savePlaylist(aPlaylist, filename);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// SAVE writes whatever currentPlaylist holds; a null playlist or a null or empty
            	// filename gives ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	Playlist playlist = currentPlaylist;
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
	}
	
	/**
	 * Builds a LOAD intent with a max age of 0, so any stored playlist is accepted however old its
	 * timestamp is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent serviceIntent = new Intent(ACTION_LOAD,
				null, context, Audio594626_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, fileName);
		serviceIntent.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return serviceIntent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted status, not the field, so they need no service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf without an id stops the service, which triggers onDestroy; the
				// IntentService then drops any intents still queued.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and is young
	 * enough. In every other case it returns null and, except for a plain cancellation, leaves the
	 * reason in status.
	 */
	private Playlist loadPlaylist(final String filePath, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so the age is measured from when loading started.
				final long currentTime = System.currentTimeMillis();
				loader.load(this, filePath);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long loadAge = currentTime - loader.timestamp;
					// A load is stale when maxAge is positive and the saved timestamp is in the
					// future or older than maxAge. For example, with maxAge 86400000 and a
					// timestamp 90000000 ms before now, loadAge is 90000000, which is more than
					// 86400000, so the result is STALE and null. With a maxAge of 0 the playlist
					// is always read.
					if (!(maxAge > 0 && (loadAge < 0 || loadAge > maxAge))) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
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
	
	private void savePlaylist(final Playlist p, final String filePath) {
		// Only a non-null playlist with a non-empty path is written. Anything else, and any
		// IOException, falls through to ERROR_SAVING and an error broadcast.
		if (p != null && filePath != null && !"".equals(filePath)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filePath);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filePath);
				// Returning here skips the error report below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filePath, null);
	}


	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}


	/**
	 * The broadcast carries the current status, so callers set the error status first; the
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
