/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is sent as a local broadcast, and each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, which readStatus and the static is... checks
 * read back. A load reads a file through Playlist.PlaylistLoader, rejects it when older than the
 * requested age, and publishes it as the static currentPlaylist. Expand builds a new playlist from
 * four resource string arrays, seeded with the current playlist's metadata, and may then save it;
 * save writes currentPlaylist to a file. Cancel intents are handled in onStartCommand on the main
 * thread, so they can flag the running loader or expander while queued work is still in progress.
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

public class Audio594621_PlaylistManager extends IntentService {
	
	private static final String NAME = "Audio594621_PlaylistManager";
	private static final String PREFIX = "com.mivorio.dev897117.app1034306.";
	private static final String BASE = PREFIX + "Audio594621.PlaylistManager.";
	/**
	 * Extra keys use this prefix rather than BASE, so any sender or receiver must build keys from
	 * EXTRA_BASE to match; actions and broadcasts use BASE.
	 */
	private static final String EXTRA_BASE = PREFIX + "PlaylistManager.";
	

	private static final String ACTION_LOAD = BASE + "action.LOAD";
	private static final String ACTION_CANCEL = BASE + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
	private static final String ACTION_EXPAND = BASE + "action.EXPAND";
	private static final String ACTION_SAVE = BASE + "action.SAVE";
	private static final String BROADCAST_ERROR = BASE + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = BASE + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BASE + "broadcast.PLAYLIST_SAVED";
	private static final String PREFERENCES_NAME = PREFIX + "Audio594621.PlaylistManager";
	/**
	 * The status is stored under this key as the enum constant's name and parsed back with valueOf
	 * in readStatus.
	 */
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Every ACTION_ and BROADCAST_ string here starts with this value, but the extra keys and the
	 * preferences name do not.
	 */
	static public String getPrefix() {
		return BASE;
	}

	/**
	 * Static, so it outlives each service instance; it is written by setCurrentPlaylist and by the
	 * loaded and expanded broadcasts, and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy and the broadcasts read it;
     * readStatus uses the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Replaced on each load or save and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent and never cleared in this class.
	 */
	private volatile boolean cancelled;
	
	public Audio594621_PlaylistManager() {
		super(NAME);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio594621_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
		// onHandleIntent falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled, failed, stale, not found or unreadable. A cancelled
	 * loader leaves the status unchanged here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// A new loader is assigned to the field before loading so that a cancel intent reaches the
		// loader actually in use.
		playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
    		try {
                // The time is taken before the load, so the age is measured against the moment the
                // request began.
                long now = System.currentTimeMillis();
    			playlistLoader.load(this, filename);
    			// A cancelled load returns null without changing the status; onHandleIntent then
    			// sees isCancelled and records CANCELLED_LOADING.
    			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
    				if (playlistLoader.hasFailed()) {
    					setStatus(PlaylistStatus.ERROR_LOADING);
    				}
    				return playlist;
    			}
                long age = now - playlistLoader.timestamp;
                // Example: with maxAgeMillis 86,400,000 (one day) and a timestamp 90,000,000 ms
                // before now, age exceeds the limit and the result is STALE. A negative age means
                // the stored timestamp is later than now.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    // No good (too old or system changed time)
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
    			playlist = playlistLoader.read(this);
    			// currentPlaylist is not set here; broadcastPlaylistLoaded sets it once
    			// onHandleIntent confirms no cancel.
    			setStatus(PlaylistStatus.FRESH);
    			AudioService.onPlaylistLoaded(playlist);
    		} catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    	// Returns UNKNOWN when nothing has been stored yet; a stored string that is not a constant
    	// name makes valueOf throw IllegalArgumentException.
    	if (preferences != null && preferences.contains(KEY_STATUS)) {
    		status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio594621_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast; an IOException from save ends the same way.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisted with commit, which writes synchronously, so the static readers see the change
		// as soon as this returns.
		saveStatus(KEY_STATUS, status);
		return;
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);		
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    	if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
    	}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes with every error so receivers can tell which step failed;
		// filename and playlist id are added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		// These static checks read the persisted status, not the field, so they need only a
		// context and no service instance.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Both loading and expanding count as loading.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Both saving and expanding count as saving.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled, because every broadcast method sends through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread when the intent arrives, before it is queued, so a cancel
		// can flag the loader or expander while onHandleIntent is still busy; the cancel intent is
		// still passed to super and queued.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) { 
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is recorded before the filename is checked, so an empty filename moves the
			// status from LOADING to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 1000 * 60 * 60 * 24 is 86,400,000 ms, one day, used when the extra is
			// absent.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
    		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
    		// The check runs even after a successful load, so a cancel that lands after
    		// loadPlaylist returns still produces CANCELLED_LOADING and no loaded broadcast.
    		if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
    		if (playlist != null) {
    			broadcastPlaylistLoaded(filename, playlist);
    		} else {
    			broadcastPlaylistNotLoaded(filename);
    			return;
    		}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist newPlaylist = null;
			// The static playlist is read once so the whole expand works on one snapshot.
			Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist != null) {
				String oldPlaylistId = oldPlaylist.id;
				// Each resource-id extra must be supplied; the 0 default is not a valid resource
				// id for getStringArray.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty check; with the flag true, savePlaylist then
				// gets null and reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(saveFilename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A cancel flag already set before expanding ends the request with
				// CANCELLED_EXPANDING and the old playlist's id.
				if (cancelled) {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, oldPlaylist.id);
	    			return;
				} else if (oldPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// Metadata is copied onto the expander before expand so that the built
							// playlist keeps the old playlist's description, image, author and
							// link.
							playlistExpander.description = oldPlaylist.description;
							playlistExpander.imageUrl = oldPlaylist.imageUrl;
							playlistExpander.author = oldPlaylist.author;
							playlistExpander.link = oldPlaylist.link;
							
							newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation during expand takes precedence over whatever expand produced.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				if (newPlaylist != null) {
					// Order matters: EXPANDED is recorded, then broadcastPlaylistExpanded replaces
					// currentPlaylist, and an optional save then moves the status on to SAVING and
					// then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(oldPlaylist);
					broadcastPlaylistExpanded(newPlaylist);
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, saveFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
			} else {
				// With no current playlist there is nothing to expand, so the error carries
				// neither filename nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is currently shared; a null one is reported as ERROR_SAVING
			// by savePlaylist.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) { 
			// Cancellation is handled in onStartCommand.
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is updated before the broadcast is sent, so receivers calling
			// getCurrentPlaylist get the new playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status explains the failure to receivers, for example STALE, NOT_FOUND or
		// ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
		return;
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);		
		}
	}

	@Override
	public void onDestroy() {
		// An in-progress save is left alone so its loader is not marked cancelled, while a pending
		// or running loader used for loading is.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whenever it is pending or running, regardless of status.
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

}
