package com.mivorio.dev897117.app1034306;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. Each step's
 * status is also written to SharedPreferences so other components can read it. CANCEL is acted on
 * in onStartCommand, so it takes effect while queued work is still running.
 */
public class Audio594650_PlaylistManager extends IntentService {

	// intent actions
	private static final String ACTION_PREFIX = "com.mivorio.dev897117.app1034306.Audio594650.PlaylistManager.";
	
	// intent parameters
	private static final String EXTRA_PREFIX = "com.mivorio.dev897117.app1034306.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// default maximum allowed age for a saved playlist - default = 1 day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;
	
	// broadcast actions
	private static final String BCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BCAST_ERROR = BCAST_PREFIX + "ERROR";
	
	public static String getPrefix() { return ACTION_PREFIX; }

	/*
	 * Constants for SharedPreferences
	 */
	
	private static final String PREF_NAME = "com.mivorio.dev897117.app1034306.Audio594650.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	
	/*
	 * local broadcast manager
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/*
	 * PlaylistManager on-demand service variables
	 */
	private static Playlist currentPlaylist;  // static playlist "singleton" - shared among all active service instances!
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;  // current status - for UI response
	private volatile Playlist.PlaylistLoader loader; // keep as an instance variable in case of cancellation
	private volatile Playlist.PlaylistExpander expander; // keep as an instance variable in case of cancellation
	private volatile boolean cancelled; // set when a CANCEL intent arrives
	
	/*
	 * Methods to prepare intents for various playlist operations
	 */
	
	// builds an intent that loads the given playlist file regardless of its age
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio594650_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
		// maxAge > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	/*
	 * Class methods for use by other/external manager and service instances
	 */

	// get playlist status from SharedPreferences, to access various conditions and states across process
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			// valueOf needs the stored string to match a PlaylistStatus constant name exactly.
			if (prefs.contains(PREF_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	// save playlist status into SharedPreferences
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor e;
		if (prefs != null && (e = prefs.edit()) != null) {
			e.putString(key, status.name());
			// commit() writes synchronously, so readStatus sees the new value as soon as setStatus
			// returns.
			e.commit();
		}
	}
	
	// get the currently loaded playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// set the static playlist "singleton" for this process
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// check whether a playlist is currently loading or expanding
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here, and also as saving in isSavingOrExpanding.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	// check whether a playlist is currently expanding
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	// check whether a playlist is currently saving or expanding
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * Methods for updating playlist status (in SharedPreferences); and for broadcasting news, including error conditions
	 */
	
	// update playlist status
	private void setStatus(PlaylistStatus newStatus) {
		// Set the field before any broadcast, because the NOT_LOADED and ERROR broadcasts send
		// status.name() as EXTRA_STATUS.
		status = newStatus;
		putStatus(PREF_STATUS, newStatus);
	}
	
	// broadcast playlist loaded
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Broadcasting also replaces the static playlist, so a later EXPAND or SAVE works on this
		// one.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcastManager.sendBroadcast(intent);
	}
	
	// broadcast playlist expanded
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcastManager.sendBroadcast(intent);
	}
	
	// broadcast playlist saved
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}
	
	// broadcast that a playlist could not be loaded
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name()); // convey the status string
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}
	
	// broadcast manager error
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name()); // convey the status string
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}
	
	/*
	 * File I/O methods for playlists
	 */
	
	// loads a saved playlist; a positive maxAge rejects files older than maxAge as stale
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Take the time before opening, so the file's age is measured from when the
				// request started.
				long tzero = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long dt = tzero - loader.timestamp;
					
					// A file dated in the future (dt < 0) is also stale. For example, with the
					// default max age of 86,400,000 ms, a dt of 90,000,000 ms (25 h) gives STALE
					// and returns null.
					if (maxAge > 0L && (dt < 0L || dt > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null; // too old, so it will have to be reloaded
					}
					
					playlist = loader.read(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (java.io.FileNotFoundException fnfe) { // not necessarily a reason for alarm
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (java.io.IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	// saves the playlist to the given file and broadcasts the result
	private void savePlaylist(final Playlist playlist, String filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING plus an error
		// broadcast; nothing is thrown.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The field is replaced so that CANCEL and onDestroy reach the loader doing this save.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		
		try {
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(filename);

		} catch (java.io.IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/*
	 * "Manager framework" methods
	 */
	
	// constructor
	public Audio594650_PlaylistManager() {
		super("Audio594650_PlaylistManager");
	}

	// override onCreate()
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	// override onDestroy()
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy, but the expander is cancelled in every
		// case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	// override onHandleIntent() - this is the main "worker" method
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
			
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// If the extra is missing, the one-day default applies; createLoadIntent passes 0
				// to skip the age check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = null;
				
				playlist = loadPlaylist(filename, maxAge);
				
				// Any of the three cancel signals reports CANCELLED_LOADING, even if the playlist
				// did load.
				if ((cancelled == false) && (loader == null || loader.isCancelled() == false) && (expander == null || expander.isCancelled() == false)) {
					if (playlist != null) // successful load will return a Playlist object
						broadcastPlaylistLoaded(filename, playlist);
					else
						broadcastPlaylistNotLoaded(filename);
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}

			} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				int tracksRes = 0, titlesRes = 0, descsRes = 0, trackTypesRes = 0;
				String filename;
				boolean saveAfterExpanding = false;
				// Read the shared static once, so a later setCurrentPlaylist cannot change the
				// source partway through.
				Playlist src = currentPlaylist, target = null;
				
				if (src == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// All four ids must name string-array resources, because getStringArray is called
				// on each one, including the default of 0.
				tracksRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving. A null filename with the flag set reaches
				// savePlaylist and ends as ERROR_SAVING.
				saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
				if (cancelled) { // cancelled by a CANCEL intent
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, src.id);
					return;
				}
				
				if (src != null) {
					Resources res = getResources();

					if (res != null) {
						// The expander is kept in the field so that a CANCEL arriving during
						// build() can reach it.
						expander = new Playlist.PlaylistExpander(src.id, src.title);
						
						if (expander != null) {
							String[] tracks = res.getStringArray(tracksRes);
							String[] titles = res.getStringArray(titlesRes);
							String[] descs = res.getStringArray(descsRes);
							String[] trackTypes = res.getStringArray(trackTypesRes);
							
							// transfer top-level info from the currently-loaded playlist
							expander.description = src.description;
							expander.imageUrl = src.imageUrl;
							expander.author = src.author;
							expander.link = src.link;
							target = expander.expand(tracks, titles, descs, trackTypes).build();
						}
					}
				}

				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, src.id);
					return;
				}
				
				if (target != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// immediately activate playlist in the main Audio service object
					AudioService.onPlaylistExpanded(src);
					
					if (target != null) // successful expansion will return a Playlist object
						broadcastPlaylistExpanded(target);
					
					// savePlaylist moves status on from EXPANDED to SAVING, then to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(target, filename);
						return;
					}
				// else status is already set as EXPANDED
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, src.id);
				}
				
			} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);

			} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
	/*
	 * Cancellation is handled in onStartCommand()
	 */
				
			}
		}
	}

	// override onStartCommand()
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can stop work the
			// worker is doing now. The CANCEL intent is still handed to super, and onHandleIntent
			// ignores it.
			if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();

				this.stopSelf(); // follow through with general stop request
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
