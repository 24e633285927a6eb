/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the result in a static current playlist and reports each outcome as a local broadcast
 * whose action starts with getPrefix(). onHandleIntent dispatches on the intent action:
 * loadPlaylist and savePlaylist wrap a Playlist.PlaylistLoader, and expansion builds a new
 * playlist from four string-array resources through a Playlist.PlaylistExpander. Each step records
 * a PlaylistStatus with setStatus, which also writes it to private SharedPreferences so static
 * helpers such as isLoadingOrExpanding can read it from any context. A CANCEL intent is handled in
 * onStartCommand on the main thread by flagging or cancelling the loader or expander, which the
 * worker checks after its current step returns.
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

/**
 * Playlist manager service
 * 
 */
public class Audio594657_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance. It is set after a successful load or
	 * expand, used as the source for EXPAND and SAVE, and exposed through getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Assigned in onCreate; the broadcasts sent through it reach only receivers registered in this
	 * app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcaster;
	
	/**
	 * Volatile because the worker thread replaces it in loadPlaylist and savePlaylist while
	 * onStartCommand and onDestroy read it on the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent in onStartCommand, and read by the worker before and after a
	 * load or expand step.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The name passed to the superclass names the worker thread that runs onHandleIntent.
	 */
	public Audio594657_PlaylistManager() {
		super("Audio594657_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Stops background work when the service goes away: a running or pending expander is
	 * cancelled, and a running or pending loader is marked cancelled unless a save is in progress.
	 */
	@Override
	public void onDestroy() {
		// The loader is not cancelled while a save is in progress
		if (this.status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isRunning() || playlistFile.isPending()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Builds an explicit LOAD intent with a max age of 0, which turns off the freshness check in
	 * loadPlaylist so an existing file of any age is loaded.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			ACTION_LOAD, null, context, Audio594657_PlaylistManager.class
		);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Runs on the worker thread, one queued intent at a time. Each branch sets a status before
	 * working and returns after sending its outcome broadcast; a null intent or a CANCEL intent
	 * does nothing here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		boolean loaded;
		String action;
		Playlist playlist;
		if (intent == null) {
		} else {
			playlist = null;
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load playlist
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
					EXTRA_FILENAME
				);
				// Without this extra the limit is 86400000 ms, or 24 hours; createLoadIntent
				// always sends 0 instead.
				long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					86400000L
				);
				loaded = false;
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null) {
					if (!"".equals(filename)) {
						playlist = loadPlaylist(
							filename,
							maxAgeMillis
						);
						// This only means a load was attempted: a stale, missing or failed file
						// still yields null and is reported below as PLAYLIST_NOT_LOADED.
						loaded = true;
					}
				}
				if (!loaded) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked only after the load returns, so a parsed playlist is
				// dropped here. AudioService.onPlaylistLoaded() may already have been called with it.
				if (cancelled
					|| (playlistFile != null && playlistFile.isCancelled())
					|| (expander != null && expander.isCancelled())
				) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					// Broadcast that the playlist was loaded
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
							getPrefix()
							+ "broadcast.PLAYLIST_LOADED"
						);
						broadcastIntent.addCategory(
							Intent.CATEGORY_DEFAULT
						);
						// Replaced only after the cancellation check has passed, so a cancelled
						// load leaves the previous playlist in place.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(
							EXTRA_FILENAME,
							filename
						);
						broadcastIntent.putExtra(
							EXTRA_PLAYLIST_ID,
							playlist.id
						);
						localBroadcaster.sendBroadcast(
							broadcastIntent
						);
					}
					return;
				}
				// The status extra tells receivers why nothing was loaded, for example STALE or
				// NOT_FOUND as set by loadPlaylist.
				if (playlist == null) {
					// Broadcast that the playlist was not loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
						getPrefix()
						+ "broadcast.PLAYLIST_NOT_LOADED"
					);
					broadcastIntent.addCategory(
						Intent.CATEGORY_DEFAULT
					);
					broadcastIntent.putExtra(
						EXTRA_STATUS,
						this.status.name()
					);
					broadcastIntent.putExtra(
						EXTRA_FILENAME,
						filename
					);
					localBroadcaster.sendBroadcast(
						broadcastIntent
					);
				}
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				// Expand the current playlist
				setStatus(PlaylistStatus.EXPANDING);
				playlist = null;
				// Read once into a local so the whole expansion works from one source reference
				// even if currentPlaylist changes meanwhile.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
					
				}
				String playlistId = sourcePlaylist.id;
				boolean saveAfterExpanding = false;
				// All four ids default to 0, and getStringArray needs each one to name a
				// string-array resource, so callers must send all four.
				int filesResId = intent.getIntExtra(
					EXTRA_FILES_RES_ID,
					0
				);
				int titlesResId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID,
					0
				);
				int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID,
					0
				);
				int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID,
					0
				);
				String filename = intent.getStringExtra(
					EXTRA_FILENAME
				);
				// A null filename also passes this test, so the save flag is still read;
				// savePlaylist then rejects the null name with ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING,
						false
					);
				}
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before expand() runs so that onStartCommand or
						// onDestroy can cancel it while expand() is working.
						this.expander
							= new Playlist.PlaylistExpander(
								sourcePlaylist.id,
								sourcePlaylist.title
							);
						if (this.expander != null) {
							files = resources.getStringArray(
								filesResId
							);
							titles
								= resources.getStringArray(
								titlesResId
							);
							descriptions
								= resources.getStringArray(
								descriptionsResId
							);
							trackTypes
								= resources.getStringArray(
								trackTypesResId
							);
							this.expander.description = sourcePlaylist.description;
							this.expander.imageUrl = sourcePlaylist.imageUrl;
							this.expander.author = sourcePlaylist.author;
							this.expander.link = sourcePlaylist.link;
							playlist = this.expander
								.expand(
									files,
									titles,
									descriptions,
									trackTypes
								)
								.build();
						}
					}
				}
				// Cancellation is checked only after expand().build() returns, so a playlist built
				// meanwhile is dropped and currentPlaylist keeps the source.
				if (this.expander != null) {
					if (this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				if (playlist != null) {
					setStatus(
						PlaylistStatus.EXPANDED
					);
					// Tell the audio service that the playlist
					// has been expanded
					AudioService
						.onPlaylistExpanded(
							sourcePlaylist
						);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
							getPrefix()
							+ "broadcast.PLAYLIST_EXPANDED"
						);
						broadcastIntent.addCategory(
							Intent.CATEGORY_DEFAULT
						);
						// Replaced only after AudioService.onPlaylistExpanded has been handed the
						// source playlist above.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(
								EXTRA_PLAYLIST_ID,
							playlist.id
						);
						localBroadcaster.sendBroadcast(
							broadcastIntent
						);
					}
					// The save runs after the EXPANDED broadcast, so receivers can get EXPANDED
					// followed by SAVED or ERROR for the same request.
					if (saveAfterExpanding) {
						savePlaylist(
							playlist,
							filename
						);
					}
				} else {
					setStatus(
						PlaylistStatus.ERROR_EXPANDING
					);
					broadcastError(null, playlistId);
				}
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(
					EXTRA_FILENAME
				);
				// Saves whatever currentPlaylist holds; if nothing has been loaded or expanded
				// yet, savePlaylist reports ERROR_SAVING.
				savePlaylist(
					currentPlaylist,
					filename
				);
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for the worker, so a
	 * CANCEL takes effect while an earlier LOAD or EXPAND is still running. The CANCEL intent
	 * itself is still passed to the superclass.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
				if (this.playlistFile != null) {
					this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads a playlist file
	 * 
 	 * @param maxAgeMillis if positive, only loads playlist if it was created
	 * in the last maxAgeMillis milliseconds.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			long age;
			long now;
			try {
				// The age is measured from when loading began. With a limit of 86400000 and a
				// timestamp 25 hours old, age is 90000000, which exceeds the limit, so the result
				// is STALE and null; a timestamp later than now gives a negative age and is also
				// STALE.
				now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled()
					&& !playlistFile.hasFailed()) {
					age = now - playlistFile.timestamp;
					if (maxAgeMillis > 0) {
						if (age < 0 || age > maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					// The playlist is read only after the file has passed the cancel, failure and
					// age checks.
					playlist = playlistFile.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// for NOT_FOUND to be reported at all.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves the specified instance of playlist as a playlist file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException all fall through to
		// ERROR_SAVING with an error broadcast; only a completed save returns early.
		if (playlist != null
			&& filename != null && !"".equals(filename)
		) {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader replaces playlistFile, and while the status is SAVING, onDestroy
			// does not cancel it.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(
						this,
						filename
					);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename); 
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread. Its in-memory value supplies the status extra of the ERROR and PLAYLIST_NOT_LOADED
	 * broadcasts.
	 */
	private volatile PlaylistStatus status
		= PlaylistStatus.UNKNOWN;
	
	/**
	 * Keeps the field and the stored copy in step. Callers must set the status before calling
	 * broadcastError, which reads this field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(
			"STATUS",
			this.status
		);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = this.getSharedPreferences(
			"com.mivorio.dev897117.app1034306.Audio594657.PlaylistManager",
			Context.MODE_PRIVATE
		);
		if (preferences != null) {
			SharedPreferences.Editor editor
				= preferences.edit();
			if (editor != null) {
				editor.putString(
					key,
					status.name()
				);
				// commit() writes synchronously, so readStatus elsewhere sees the new value once
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = ctx.getSharedPreferences(
			"com.mivorio.dev897117.app1034306.Audio594657.PlaylistManager",
			Context.MODE_PRIVATE
		);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
					preferences.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()
					)
				);
			}
		}
		return status;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
			getPrefix()
			+ "broadcast.PLAYLIST_SAVED"
		);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
			EXTRA_FILENAME,
			filename
		);
		localBroadcaster.sendBroadcast(
			broadcastIntent
		);
	}
	
	/**
	 * Filename and playlist id are added only when non-null, so load and save errors carry the
	 * file name and expand errors carry the playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
			getPrefix()
				+ "broadcast.ERROR"
		);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
			EXTRA_STATUS,
			this.status.name()
		);
		if (filename != null) {
			broadcastIntent.putExtra(
				EXTRA_FILENAME,
				filename
			);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
				EXTRA_PLAYLIST_ID,
				playlistId
			);
		}
		localBroadcaster.sendBroadcast(
			broadcastIntent
		);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so it needs only a context and no service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		boolean loading = false;
		PlaylistStatus status = readStatus(ctx);
		if (status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING
		) {
			loading = true;
		}
		return loading;
	}

	/**
	 * True only for EXPANDING, read from the persisted status.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		boolean loading = false;
		PlaylistStatus status = readStatus(ctx);
		if (status == PlaylistStatus.EXPANDING) {
			loading = true;
		}
		return loading;
	}

	/**
	 * True for SAVING or EXPANDING, read from the persisted status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		boolean saving = false;
		PlaylistStatus status = readStatus(ctx);
		if (status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING
		) {
			saving = true;
		}
		return saving;
	}

	// Playlist actions
	private static final String ACTION_LOAD
 		= "com.mivorio.dev897117.app1034306.Audio594657.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE
 		= "com.mivorio.dev897117.app1034306.Audio594657.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND
 		= "com.mivorio.dev897117.app1034306.Audio594657.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL
 		= "com.mivorio.dev897117.app1034306.Audio594657.PlaylistManager.action.CANCEL";

	// Playlist extras exchanged
	private static final String EXTRA_STATUS
		= "com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";
	/**
	 * These extras appear in both directions: FILENAME is read from LOAD, EXPAND and SAVE requests
	 * and echoed back in the LOADED, NOT_LOADED, SAVED and ERROR broadcasts.
	 */
	private static final String EXTRA_FILENAME
		= "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID
		= "com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS
		= "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID
		= "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID
		= "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID
		= "com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
		= "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
		= "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Each broadcast action is this prefix plus "broadcast." and a name, for example the prefix
	 * followed by "broadcast.ERROR".
	 */
	public static String getPrefix() {
		return "com.mivorio.dev897117.app1034306.Audio594657.PlaylistManager.";
	}
}
