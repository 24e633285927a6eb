/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast. Every step records a PlaylistStatus both in the volatile field and
 * in private SharedPreferences, so other components can poll it through readStatus and the
 * is...Expanding helpers without a service instance. A loaded or expanded playlist is kept in the
 * static sharedPlaylist, which expand and save then read, so a load or setCurrentPlaylist must
 * come before either. Cancel requests are caught in onStartCommand on the main thread, where they
 * flag the running loader or expander and stop the service.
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

public class Audio594635_PlaylistManager extends IntentService {
	/**
	 * The first four are request actions handled by onHandleIntent; the ACTION_PLAYLIST_* and
	 * ACTION_ERROR values are outgoing actions sent through LocalBroadcastManager, so only
	 * receivers in this process get them.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev897117.app1034306.Audio594635.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev897117.app1034306.Audio594635.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev897117.app1034306.Audio594635.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev897117.app1034306.Audio594635.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev897117.app1034306.Audio594635.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1034306.Audio594635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev897117.app1034306.Audio594635.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1034306.Audio594635.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = "com.mivorio.dev897117.app1034306.Audio594635.PlaylistManager.broadcast.ERROR";

	/**
	 * Private preferences file holding the last status under PREF_STATUS; getPrefix returns this
	 * name with a trailing dot.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev897117.app1034306.Audio594635.PlaylistManager";

	/**
	 * The public extras are the keys receivers read from the outgoing broadcasts; EXTRA_FILENAME
	 * is also read from load, expand and save requests.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String PREF_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written by the worker thread and read by onDestroy on the main thread, hence volatile;
	 * setStatus keeps it equal to the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request in onStartCommand and never cleared, so any later load or expand
	 * handled by this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader or expander the worker is using, kept in fields so onStartCommand and onDestroy
	 * can cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio594635_PlaylistManager() {
		super("Audio594635_PlaylistManager");
	}

	/**
	 * The max age of 0 makes loadPlaylist skip the staleness test and read the file whatever its
	 * age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio594635_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader ends
	 * cancelled or failed. A failed load sets ERROR_LOADING; a cancelled one sets no status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so the age measures the file's timestamp
				// against the moment this request started.
				long now = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					
					// A max age of 0 or below skips the test; otherwise the age must lie between 0
					// and the limit. With the one-day default of 86,400,000 ms, a file 90,000,000
					// ms old is STALE, and so is a timestamp later than now, which gives a
					// negative age.
					if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
						playlist = playlistLoader.read(this);
						
						// FRESH is set only after read returns; an IOException from read lands in
						// the catch below as ERROR_LOADING.
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// It's stale so set the status and don't bother to load it yet
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ignore) {
				// A missing file is not treated as an error here; onHandleIntent reports it
				// through the not-loaded broadcast with NOT_FOUND as its status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been written yet; valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}

	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	static void setCurrentPlaylist(Playlist sharedPlaylist) {
		Audio594635_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}

	/**
	 * Static, so it outlives the service instance and is shared across the process; successful
	 * loads and expands replace it, and save reads it.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * These helpers read the persisted status rather than the field, so any ContextWrapper can
	 * call them even when the service is not running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus checkStatus = readStatus(context);
		return checkStatus == PlaylistStatus.LOADING || checkStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus checkStatus = readStatus(context);
		return checkStatus == PlaylistStatus.SAVING || checkStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				// Cancel any load in progress but it isn't possible to cancel saving
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(android.content.Intent intent) {
		// IntentService calls this on its worker thread, one intent at a time in arrival order, so
		// load, expand and save never overlap within one instance.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so isLoadingOrExpanding reports true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent; createLoadIntent always sets
				// 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);	// 1 day, 0 to not bother checking, < 0 to always load
				
                // Fails with ERROR_LOADING at once; an empty name is sent as the filename extra,
                // while a null one is left out by broadcastError.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked before the result, so a playlist read just before a
				// cancel is dropped and CANCELLED_LOADING is broadcast instead.
				if (cancelled ||
					(playlistLoader != null && playlistLoader.isCancelled()) || 
					(playlistExpander != null && playlistExpander.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set before broadcasting so receivers can fetch it through
						// getCurrentPlaylist.
						sharedPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else {
					// It was stale, wasn't found or there was an error whilst loading it
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current status, such as STALE, NOT_FOUND or ERROR_LOADING, tells
					// receivers why nothing was loaded.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());

					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expansion works on the shared playlist from an earlier load; with none present
				// it fails at once with ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				
				// want to expand the shared playlist
				String playlistId = null;
				Playlist playlist = sharedPlaylist;
				if (playlist != null) {
					playlistId = playlist.id;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// The four ids must name string-array resources; getStringArray throws
				// Resources.NotFoundException for an id, such as the default 0, that names none.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);	// may be null
				// Saving is off for an empty filename; a null filename with the flag set still
				// enables it, and savePlaylist then ends in ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				
				if (cancelled) {
					// Was cancelled before we got started
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources r = getResources();
					if (r != null) {
						// The expander starts from the shared playlist's id and title, and its
						// description, image URL, author and link are copied onto it before expand
						// runs.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descs = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							
							playlistExpander.description = playlist.description;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.author = playlist.author;
							playlistExpander.link = playlist.link;
							
							// Call the expander
							expandedPlaylist = playlistExpander.expand(files, titles, descs, trackTypes).build();
						}
					}
				}
				
				// A cancel arriving from onStartCommand during expand is seen here and takes
				// precedence over any playlist expand returned.
				if ((playlistExpander != null && playlistExpander.isCancelled())) {
					// Was cancelled whilst expanding
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);
					
					// Expanded OK, so broadcast it
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Replaced before broadcasting, as in the load path, so receivers read the
						// expanded version and a later save writes it.
						sharedPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						
						broadcastManager.sendBroadcast(expandedIntent);
					}
					
					// Saving runs in this same call, so the status moves from EXPANDED to SAVING
					// and then SAVED or ERROR_SAVING, each with its own broadcast.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					// Failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} 
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever sharedPlaylist holds when this intent is handled; with none,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = sharedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Writes through a new PlaylistLoader built around the playlist, replacing playlistLoader.
	 * Success broadcasts the saved action and returns; a null playlist, a null or empty filename
	 * or an IOException falls through to ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlist);		
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// If we got this far, it wasn't saved OK
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Every status change goes through here so the field and the persisted copy stay equal;
	 * callers set the status before broadcastError, because the error intent carries the current
	 * status name.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref(PREF_STATUS, status);
	}
	
    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

	/**
	 * Filename and playlist id extras are added only when non-null, so receivers must allow for
	 * either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService calls onStartCommand on the main thread before queueing the intent, so a
		// cancel acts here at once instead of waiting behind the running request.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// onHandleIntent checks this flag even when no loader or expander exists yet, such as
			// when a cancel arrives before an expand starts.
			cancelled = true;
			
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// stop the service now
			stopSelf();
		}
		
		// The cancel intent is still passed on and queued; when handled, its branch in
		// onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Uses the same file and key as readStatus, storing the enum constant name that valueOf turns
     * back into a status.
     */
    private void writeStatusPref(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor ed = prefs.edit();
	        if (ed != null) {
	       		ed.putString(name, status.name());
	        	// commit() writes synchronously, so readStatus called right afterwards sees the new
	        	// value.
	        	ed.commit();
	        }
        }
    }
}
