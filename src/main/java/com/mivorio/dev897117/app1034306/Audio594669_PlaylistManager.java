/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, handling queued
 * intents one at a time and reporting each outcome as a local broadcast. A load reads the named
 * file through Playlist.PlaylistLoader and checks its age against EXTRA_MAX_AGE_MILLISECS; when it
 * is fresh, the result becomes the static current playlist. An expand rebuilds that current
 * playlist from four string-array resources and can then save it, while a save writes the current
 * playlist to a file. Each phase is recorded as a PlaylistStatus, both in a field and in private
 * SharedPreferences, so the static readStatus helpers can poll it. A cancel intent is caught in
 * onStartCommand, which flags the running loader or expander.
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

public class Audio594669_PlaylistManager extends IntentService {
	private static final String BASE_ACTION = "com.mivorio.dev897117.app1034306.Audio594669.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev897117.app1034306.Audio594669.PlaylistManager";
	
	public static final String ACTION_LOAD = BASE_ACTION + "action.LOAD";
	public static final String ACTION_POSTLOAD = BASE_ACTION + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_POSTLOAD_ERROR = BASE_ACTION + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_EXPAND = BASE_ACTION + "action.EXPAND";
	public static final String ACTION_POSTEXPAND = BASE_ACTION + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_SAVE = BASE_ACTION + "action.SAVE";
	public static final String ACTION_ERROR = BASE_ACTION + "broadcast.ERROR";
	public static final String ACTION_CANCEL = BASE_ACTION + "action.CANCEL";
	public static final String ACTION_POSTSAVE = BASE_ACTION + "broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_STATUS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds the last status passed to setStatus; volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read by the worker; nothing here clears it, so
	 * once set it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives the service instance and is shared through
	 * getCurrentPlaylist and setCurrentPlaylist with the rest of the package.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The loader for the current load or save, kept in a field so that onStartCommand and
	 * onDestroy can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Audio594669_PlaylistManager() {
		super("Audio594669_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist (Playlist p) {
		currentPlaylist = p;
	}
	
	public static String getPrefix () {
		return BASE_ACTION;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age; without this extra,
	 * onHandleIntent would fall back to one day.
	 */
	static Intent createLoadIntent (Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio594669_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;		
	}
		
	/**
	 * Keeps the field and the stored copy in step, so readStatus sees the same value as this
	 * instance.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Falls back to UNKNOWN when nothing is stored; PlaylistStatus.valueOf throws
	 * IllegalArgumentException for a stored name that is not a constant.
	 */
	static PlaylistStatus readStatus (ContextWrapper context) {
		String s = PlaylistStatus.UNKNOWN.name();
		SharedPreferences p = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (p != null && p.contains("STATUS")) 
			s = p.getString("STATUS", s);
		return PlaylistStatus.valueOf(s);
	}
	
	/**
	 * This helper and the next two read the stored status rather than the field, so they need no
	 * service instance and still answer after the service has stopped.
	 */
	static boolean isExpanding (ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding (ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isSavingOrExpanding (ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING); 
	}
	
	/**
	 * commit writes synchronously, so the status is persisted before the worker moves on to its
	 * next step.
	 */
	private void saveStatus (String key, PlaylistStatus status) {
		SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	    
	    // Created before any intent is handled, so the broadcast helpers can rely on it.
	    this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so a save in progress is not flagged; a pending
		// or running load is marked CANCELLED and a pending or running expander is cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel ();
		super.onDestroy();
	}

	/**
	 * Carries the current status name so receivers can tell which failure happened; the filename
	 * and id are added only when non-null.
	 */
	private void sendErrorBroadcast (String playlistFilename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void sendSavedBroadcast (String playlistFilename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_POSTSAVE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns null when the load fails, is cancelled or finds a stale file, and the status shows
	 * which (a cancelled load leaves it unchanged). now is taken before loading, so load
	 * time does not count toward the age. With maxAgeMillis 86400000 and a file modified 90000000
	 * ms earlier, the result is STALE. A negative age is also stale unless maxAgeMillis is 0 or
	 * less.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = playlistFile.read(this); 
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent makes it
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename is rejected as ERROR_LOADING without creating a loader.
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(playlistFilename, null);
					return;
				}
				Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
				
				// Cancellation is checked after loading, so a playlist that was already read is
				// dropped and CANCELLED_LOADING replaces FRESH. An expander cancelled during an
				// earlier expand on this instance also triggers this branch.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(playlistFilename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						// The playlist is made current before the broadcast is sent, so receivers
						// that call getCurrentPlaylist get the new one.
						Intent i = new Intent();
						i.setAction(ACTION_POSTLOAD);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						Audio594669_PlaylistManager.setCurrentPlaylist(playlist);
						i.putExtra(Audio594669_PlaylistManager.EXTRA_FILENAME, playlistFilename);
						i.putExtra(Audio594669_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}		
				} else {
					// Here status holds the reason loading stopped, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					final Intent i = new Intent();
					i.setAction(ACTION_POSTLOAD_ERROR);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(Audio594669_PlaylistManager.EXTRA_FILENAME, playlistFilename);
					broadcastManager.sendBroadcast(i);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				boolean saveAfterExpanding = false;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expanding works on the playlist set by an earlier load; with none, it fails at
				// once with no filename or id in the broadcast.
				Playlist currentPlaylist = Audio594669_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				String playlistId = currentPlaylist.id;
				// A missing resource extra leaves its id at 0, which getStringArray cannot
				// resolve.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename also passes this test; savePlaylist later rejects it and reports
				// ERROR_SAVING.
				if (!"".equals(savedPlaylistFilename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, currentPlaylist.id);
					return;
				}
				else if (currentPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The expander takes the current id and title, and the lines below copy
						// over the description, image URL, author and link so the expanded
						// playlist keeps them.
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (expander != null) {
							final String[] allfilenames = resources.getStringArray(filesResId);
							final String[] alltitles = resources.getStringArray(titlesResId);
							final String[] alldescriptions = resources.getStringArray(descResId);
							final String[] alltypes = resources.getStringArray(trackTypesResId);
							
							expander.description = currentPlaylist.description;
							expander.imageUrl = currentPlaylist.imageUrl;
							expander.author = currentPlaylist.author;
							expander.link = currentPlaylist.link;
							
							playlist = expander.expand(allfilenames, alltitles, alldescriptions, alltypes).build();
						}
					}
				}
				
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist from before expansion; the expanded one
					// becomes current only on the following lines.
					AudioService.onPlaylistExpanded(currentPlaylist);
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(ACTION_POSTEXPAND);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						Audio594669_PlaylistManager.setCurrentPlaylist(playlist);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
					// The save runs after the expand broadcast on the same worker thread, so
					// status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(playlist, savedPlaylistFilename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				final Playlist playlist = Audio594669_PlaylistManager.getCurrentPlaylist();
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches an intent already in onHandleIntent. The cancel intent is still passed to
			// super and queued, and onHandleIntent then does nothing with it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					// The loader is cancelled by setting its state directly, while the expander is
					// cancelled through its cancel method.
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Only a successful save returns early, after SAVED and the saved broadcast; invalid input or
	 * an IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistFile with a saving loader, together with the SAVING status, is
			// what makes onDestroy leave it alone.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null)
				return;
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
}
