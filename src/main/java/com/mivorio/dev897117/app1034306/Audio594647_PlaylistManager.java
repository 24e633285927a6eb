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

/**
 * A service class which loads, saves and expands audio playlists in the background.
 * You can start this service with intents.
 */
public class Audio594647_PlaylistManager extends IntentService {
	// Broadcasts:
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	
	// Action for starting this service and load a particular playlist:
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";  
	
	// Action for starting this service and to expand an existing playlist into a full playlist:
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	
	// Action for starting this service and to save an existing playlist in memory to storage:
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	
	// Action for (gracefully) canceling a time-consuming action:
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	
	// Extras:
	public static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";
	/**
	 * A missing extra makes onHandleIntent default to one day; zero or a negative value means no
	 * age limit.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1034306"
			+ ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1034306"
			+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1034306"
			+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1034306"
			+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1034306"
			+ ".PlaylistManager.extra.PLAYLIST_ID";
	
	// Preferences:
	private static final String PREFERENCES_NAME = "com.mivorio.dev897117.app1034306.Audio594647.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";


	/**
	 * Static, so the playlist outlives this service instance and can be read by other components
	 * through getCurrentPlaylist().
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onDestroy() reads it on the main thread while onHandleIntent() writes it on
	 * the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand() and onDestroy() cancel it from the main thread while the
	 * worker is reading or writing with it. It holds the writer during saves too.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by ACTION_CANCEL and never reset for this instance, so any intent it processes
	 * afterwards is reported as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Constructor.
	 */
	public Audio594647_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent().
		super("Audio594647_PlaylistManager");
	}

	/**
	 * Creates an intent to have this service load the specified playlist into currentPlaylist.
	 * 
	 * @param context Context required to create/start service.
	 * @param fileName Internal name of playlist to load.
	 * @return A new Intent object
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		final Intent i = new Intent(ACTION_LOAD, null, context, Audio594647_PlaylistManager.class);
		i.putExtra(Audio594647_PlaylistManager.EXTRA_FILENAME, fileName);
		// Zero disables the age check, so this intent accepts a stored playlist of any age.
		i.putExtra(Audio594647_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Loads the specified playlist.
	 * 
	 * @param fileName Name of playlist to load.
	 * @param maxAgeMillis Don't load the playlist if it is more than this many milliseconds old
	 * 		(no limit if not positive).
	 * @return Loaded playlist object or null if it was stale, not found, could not be read or
	 * 		was not loaded.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist pl = null;
		// Stored in the field before reading, so a cancel arriving mid-read can reach it.
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
			try {
				// Age is measured from before the header read, so a slow read does not count
				// against the playlist.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);

				// A cancelled header read returns null and leaves the status at LOADING; a failed
				// one sets ERROR_LOADING.
				if(loader.isCancelled() || loader.hasFailed()) {
					if(loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					pl = null;
				}
				else {
					final long loaded = loader.timestamp;
					final long age = now - loaded;
					// With a limit, a timestamp in the future (negative age) counts as stale. For
					// example, a limit of 86,400,000 ms (one day) rejects a playlist saved
					// 90,000,000 ms ago.
					if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) { // Playlist not expired?
						pl = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the cancellation check in onHandleIntent, so
						// it hears of the playlist even if the load is then reported as cancelled.
						AudioService.onPlaylistLoaded(pl);
					}
					else {
						setStatus(PlaylistStatus.STALE);
						pl = null;
					}
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				pl = null;
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				pl = null;
			}
		return pl;
	}

	/**
	 * Retrieves the status of this service.
	 * 
	 * @param context Context to use to retrieve status from preferences. Usually the creator of this 
	 * 		service.
	 * @return Current status of this service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Reads the persisted status, so it works from any component, not just this service. A
		// missing key gives UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(PREFERENCE_STATUS)) 
				status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return "com.mivorio.dev897117.app1034306.Audio594647.PlaylistManager.";
	}

	/**
	 * Assigns a new instance of Playlist to currentPlaylist.
	 * 
	 * @param pl New object.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Saves given (in-memory) playlist to persistent storage.
	 * 
	 * @param playlist Playlist object to save. 
	 * @param filename Internal name of playlist to save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Save playlist, if we have one:
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, so onDestroy() checks for SAVING to avoid cancelling a
			// write in progress.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error reporting below; an IOException falls through to
				// it.
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Saves the current status of this service to a preference, so other components can read it.
	 * 
	 * @param status New status to store.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Kept in memory for this instance and persisted for readStatus() in other components.
		putStatus(PREFERENCE_STATUS, status);
	}

	/**
	 * Broadcasts a receipt of a successfully saved playlist with the specified filename.
	 * 
	 * @param filename Filename of saved playlist.
	 */
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the specified status as a preference with the specified key, so other components can read it.
	 * 
	 * @param key Key of preference to store.
	 * @param status New status to store.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts a playlist processing error.
	 * 
	 * @param filename Playlist filename that caused the error - may be null.
	 * @param id Playlist id that caused the error - may be null.
	 */
	private void broadcastError(final String filename, String id) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, so receivers can tell which step failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Retrieves the playlist that is currently handled by this manager service.
	 * 
	 * @return The current playlist of this service. Returns null if there is no such playlist at the moment.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns if the specified context is currently expanding the playlist.
	 *  
	 * @param context The queried context.
	 * @return True if the specified context is currently expanding the playlist. False otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns if the specified context is currently loading a playlist.
	 *  
	 * @param context The queried context.
	 * @return True if the specified context is currently loading or expanding a playlist. False otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSavingOrExpanding(), because an expand may end
		// in a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns if the specified context is currently saving a playlist.
	 *  
	 * @param context The queried context.
	 * @return True if the specified context is currently saving or expanding a playlist. False otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Cancels a running loader or expander before this service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// A write in progress is not interrupted, so a partly written playlist file is avoided.
		if(status != PlaylistStatus.SAVING) {
			// Don't cancel the loader while saving:
			if(loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Sets up the local broadcast manager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set here because every broadcast in onHandleIntent() uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if(intent == null)
			return;

		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {
			// LOADING is set before the filename check, so an empty name goes LOADING then
			// ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is absent.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);
			if(fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
			else {
				final Playlist pl = loadPlaylist(fileName, maxAgeMillis);
				// Any cancel wins over a loaded playlist. An expander left over from an earlier
				// expand in this instance also counts.
				if(!cancelled && (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
					if(pl != null) {
						final Intent msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only after the cancellation check passes.
						currentPlaylist = pl;
						msg.putExtra(EXTRA_FILENAME, fileName);
						msg.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(msg);
					}
					else {
						final Intent msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers get NOT_FOUND, STALE or ERROR_LOADING here.
						msg.putExtra(EXTRA_STATUS, status.name());
						msg.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(msg);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
			}
		}
		else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist pl = null;
			// A snapshot, so setCurrentPlaylist() during the expand does not change the source.
			final Playlist oldPl = currentPlaylist;
			String id = null;

			if(oldPl != null)
				id = oldPl.id;

			if(oldPl != null) {
				// All four resource ids must name string arrays. A missing extra gives 0, which
				// getStringArray rejects with Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename disables saving here; a null filename still tries to save
				// and ends in ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(fileName) ? false
						: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if(cancelled) {
					pl = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPl.id);
					return;
				}
				else if(oldPl != null) {
					final Resources res = getResources();
					if(res != null) {
						expander = new Playlist.PlaylistExpander(oldPl.id, oldPl.title);
						if(expander != null) {
							String files[] = res.getStringArray(filesResId);
							String titles[] = res.getStringArray(titlesResId);
							String descriptions[] = res.getStringArray(descriptionsResId);
							String trackTypes[] = res.getStringArray(trackTypesResId);
							// Copies position, flags, offset and tracks, so the expanded playlist
							// keeps the playback state.
							expander.description = oldPl.description;
							expander.imageUrl = oldPl.imageUrl;
							expander.author = oldPl.author;
							expander.link = oldPl.link;
							pl = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during expansion returns early, so nothing is broadcast as expanded and
				// nothing is saved.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}

				if(pl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the old playlist, before currentPlaylist is replaced
					// below.
					AudioService.onPlaylistExpanded(oldPl);
					// Broadcast the expanded playlist:
					if(pl != null) {
						final Intent msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before saving, so a save request during the save sees the
						// expanded playlist.
						currentPlaylist = pl;
						msg.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(msg);
					}

					// Save to long-term memory, if needed:
					if(saveAfterExpanding)
						savePlaylist(pl, fileName);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPl.id);
				}

			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Uses whatever currentPlaylist is when this intent runs; null leads to ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if(ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(this.expander != null)
					this.expander.cancel();
				// onDestroy() also cancels; the cancel intent is still passed on below and is
				// ignored in onHandleIntent().
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
