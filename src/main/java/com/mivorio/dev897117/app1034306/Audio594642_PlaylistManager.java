/*
 * Each LOAD, EXPAND and SAVE intent sets a start status, does its work on the worker thread, then
 * sets a result status and sends a local broadcast. A CANCEL intent is caught in onStartCommand on
 * the main thread and marks the running loader or expander through the shared volatile fields. A
 * successful load or expansion is stored in the static currentPlaylist. EXPAND and SAVE then read
 * that stored playlist, so EXPAND needs an earlier LOAD or a call to setCurrentPlaylist. EXPAND
 * can finish with a save in the same intent when asked to.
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

/**
 * IntentService that loads, expands and saves the playlist one intent at a time on its worker
 * thread. Each status change is also written to shared preferences so the static readStatus,
 * isLoadingOrExpanding, isSavingOrExpanding and isExpanding can read it without the instance.
 */
public class Audio594642_PlaylistManager extends IntentService {
	/**
	 * Broadcast actions go out through LocalBroadcastManager, so only receivers in this app's
	 * process get them, and each one carries Intent.CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev897117.app1034306.Audio594642.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1034306.Audio594642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1034306.Audio594642.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev897117.app1034306.Audio594642.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev897117.app1034306.Audio594642.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys on outgoing broadcasts: STATUS holds a PlaylistStatus name and is put only on
	 * PLAYLIST_NOT_LOADED and ERROR broadcasts.
	 */
	public static final String BROADCAST_EXTRA_STATUS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_EXTRA_FILENAME = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";
	public static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String ACTION_LOAD = "com.mivorio.dev897117.app1034306.Audio594642.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev897117.app1034306.Audio594642.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev897117.app1034306.Audio594642.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev897117.app1034306.Audio594642.PlaylistManager.action.CANCEL";
	
    /**
     * Extras read from incoming intents; the four *_RES_ID values name string-array resources that
     * EXPAND reads.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 
    
    private static final String PLAYLIST_MANAGER_PREF_NAME = "com.mivorio.dev897117.app1034306.Audio594642.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";
    

	/**
	 * Written on the worker thread by setStatus and read by onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL in onStartCommand and never cleared, so each later LOAD or EXPAND handled by
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Hold the loader or expander in use so the main thread can cancel them; savePlaylist also
	 * puts its saving loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives this service instance; LOAD and EXPAND set it on success
	 * and EXPAND and SAVE operate on it.
	 */
	private static Playlist currentPlaylist;

	public Audio594642_PlaylistManager() {
		super("Audio594642_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running: only a non-saving loader is marked cancelled,
		// because savePlaylist keeps its loader in the same field.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age is 24*60*60*1000 = 86,400,000 ms, one day; createLoadIntent
				// overrides it with 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MS, 24 * 60 * 60 * 1000);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING
				// when the loader was cancelled, and returns a playlist only on the FRESH path.
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Checked before the result, so a cancel that arrived during loading wins even if
				// the load finished; this also turns the LOADING left by a cancelled loader into
				// CANCELLED_LOADING.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} 

				if(playlist != null) {
					if(playlist != null) {                
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so a receiver handling
						// PLAYLIST_LOADED finds it through getCurrentPlaylist.
						setCurrentPlaylist(playlist);
						loadedIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
						loadedIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
					return;
				} else {
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					notLoadedIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedIntent);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist left by an earlier LOAD or EXPAND and fails at once
				// without one.
				Playlist p = getCurrentPlaylist();
				if(p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = p.id;
				// A missing resource id extra stays 0, which getStringArray cannot resolve, so it
				// throws Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving is requested only by the boolean extra; a null filename still passes this
				// test and then ends in ERROR_SAVING inside savePlaylist.
				final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expanded = null;
				// Checked before any resources are read, so an earlier CANCEL skips the work
				// entirely.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else if (p != null) {
					final Resources resources = getResources();
					if(resources != null) {
						// The new expander copies the current playlist's id, title, description,
						// image, author and link, so the expanded playlist keeps them while its
						// tracks come from the four string arrays.
						expander = new Playlist.PlaylistExpander(p.id, p.title);
						if(expander != null) {
							final String filenamesArray[] = resources.getStringArray(filesResId);
							final String titlesArray[] = resources.getStringArray(titlesResId);
							final String descriptionsArray[] = resources.getStringArray(descriptionsResId);
							final String trackTypesArray[] = resources.getStringArray(trackTypesResId);
							expander.description = p.description;
							expander.imageUrl = p.imageUrl;
							expander.author = p.author;
							expander.link = p.link;
							expanded = expander.expand(filenamesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}    			
					}     	
				}
				// Checked after expand, so a cancel from onStartCommand during the work discards
				// the result instead of publishing it.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if(expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(p);
					if(expanded != null) {                
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one, so a later SAVE writes
						// the expanded version.
						setCurrentPlaylist(expanded);
						expandedIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, expanded.id);
						broadcaster.sendBroadcast(expandedIntent);
					}
					if(shouldSave) {
						// The status moves on to SAVING and then to SAVED or ERROR_SAVING, and any
						// PLAYLIST_SAVED broadcast follows PLAYLIST_EXPANDED.
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Writes whatever playlist is current; savePlaylist reports ERROR_SAVING when
				// there is none or the filename is null or empty.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
				return;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a CANCEL reaches a load or expand that is still running
		// instead of waiting in the queue behind it.
		if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					// Marks the active loader cancelled even if it is saving, unlike onDestroy.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// super still queues the CANCEL intent, and onHandleIntent then returns on it without
		// doing anything.
		return super.onStartCommand(intent, flags, startId);
	}

	static Intent createLoadIntent(final Context ctx, final String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Audio594642_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 accepts the saved file regardless of its age
		loadIntent.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return loadIntent;
	}

	public static String getPrefix() {
		return "com.mivorio.dev897117.app1034306.Audio594642.PlaylistManager.";
	}
	
	/**
	 * Reads the status stored by putStatus, so callers need only a context; it gives UNKNOWN when
	 * nothing was stored, and valueOf throws IllegalArgumentException if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    	final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, MODE_PRIVATE);
    	if(prefs != null) {
    		if(prefs.contains(STATUS_PREF_KEY)) status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
    	}
		return status;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist ps = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before load, so the file's age is measured against the moment loading
				// began.
				final long creationTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without changing the status; onHandleIntent turns
				// that into CANCELLED_LOADING.
				if(loader.isCancelled() || loader.hasFailed()) {
					if(loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// With the one-day default of 86,400,000 ms and a timestamp 90,000,000 ms before
				// creationTime, fileAge is 90,000,000, which is over the limit, so the result is
				// STALE. A timestamp after creationTime gives a negative age, also STALE, and a
				// max age of 0 or less skips the check.
				final long fileAge = creationTime - loader.timestamp;
				if(maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				ps = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(ps);
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
			return ps;
		}
		return ps;
	}

	private void savePlaylist(Playlist p, final String filename) {
		// Each failed precondition reports ERROR_SAVING with the filename, which may be null,
		// before any loader is made.
		if(p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The saving loader is kept in the field, so a CANCEL in onStartCommand can mark it, while
		// onDestroy leaves it alone because the status is SAVING.
		loader = new Playlist.PlaylistLoader(p);
		if(loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				broadcastSaved(filename);
				return;
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
		}
	}

	/**
	 * Both copies change together: the field serves this instance and the preference serves the
	 * static readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_PREF_KEY, status);
	}
	
	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving here and as loading in isLoadingOrExpanding.
		if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if(status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before setStatus
				// returns and the next step runs.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The status extra is whatever setStatus last set, so receivers can tell which stage failed;
	 * the filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(final String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
		if(filename != null) {
			errorIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
		} 
		if(playlistId != null) {
			errorIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

}
