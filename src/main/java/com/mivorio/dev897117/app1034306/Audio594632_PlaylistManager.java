/*
 * Runs playlist load, expand and save requests sent as intents, and reports each outcome both as a
 * local broadcast and as a status string in shared preferences. onHandleIntent dispatches on the
 * action: it calls loadPlaylist, calls savePlaylist, or builds an expanded playlist from four
 * string-array resources. A loaded or expanded playlist goes into the static loadedPlaylist. A
 * later EXPAND or SAVE therefore works on whatever the last LOAD or EXPAND produced, or on what
 * setCurrentPlaylist stored. A CANCEL request is acted on in onStartCommand, outside the worker
 * queue: it sets the cancelled flag and cancels the current loader or expander.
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
 * IntentService, so LOAD, EXPAND and SAVE run one at a time on a worker thread in arrival order.
 * Each step's status is also written to shared preferences, so other components can read it
 * through readStatus without a service instance.
 */
public class Audio594632_PlaylistManager extends IntentService {

	private static final String APP_PACKAGE = "com.mivorio.dev897117.app1034306";
	private static final String PACKAGE = APP_PACKAGE + ".Audio594632";
	private static final String SERVICE_NAME = PACKAGE + ".PlaylistManager";
	/**
	 * Action strings are built from SERVICE_NAME, so callers must send exactly these values; only
	 * LOAD has a builder here.
	 */
	private static final String ACTION_LOAD = SERVICE_NAME + ".action.LOAD";
	private static final String ACTION_EXPAND = SERVICE_NAME + ".action.EXPAND";
	private static final String ACTION_SAVE = SERVICE_NAME + ".action.SAVE";
	private static final String ACTION_CANCEL = SERVICE_NAME + ".action.CANCEL";
	private static final String EXTRA_FILENAME = APP_PACKAGE + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read as a long; a value of 0 or less skips the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = APP_PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = APP_PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = APP_PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_DEFAULT_CATEGORY = "android.intent.category.DEFAULT";
	private static final String BROADCAST_PLAYLIST_LOADED = SERVICE_NAME + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = SERVICE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = SERVICE_NAME + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = SERVICE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = SERVICE_NAME + ".broadcast.ERROR";
	private static final String EXTRA_STATUS = APP_PACKAGE + ".PlaylistManager.extra.STATUS";
	/**
	 * The status is stored under the key STATUS in preferences named after the service, and
	 * getPrefix returns this name plus a dot.
	 */
	private static final String PREFS_NAME = SERVICE_NAME;
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Written by onStartCommand on the main thread and read in onHandleIntent on the worker
	 * thread. Nothing resets it, so once set, later LOAD requests on this instance report
	 * cancelled and EXPAND requests stop early.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the current job so onStartCommand and onDestroy can cancel it from the main thread
	 * while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last setStatus call; broadcastError and the NOT_LOADED broadcast send it in
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared by every service instance and by callers of getCurrentPlaylist and
	 * setCurrentPlaylist in the same process.
	 */
	private static Playlist loadedPlaylist;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio594632_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so this request accepts the cached file at
		// any age; without this extra, onHandleIntent would default to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio594632_PlaylistManager() {
		super("Audio594632_PlaylistManager");
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. The status
	 * field then holds the reason, except after a cancel, where it stays as it was.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					boolean reload = false;
					// check the age of the cached playlist if necessary
					if (maxAgeMillis > 0) {
						// Age is measured from when loading started, and a negative age also
						// counts as stale. Example: with a one-day limit (86400000), a timestamp
						// 90000000 ms before start gives age 90000000, which is over the limit, so
						// the status becomes STALE and null is returned.
						final long age = start - loader.timestamp;
						if (age < 0 || age > maxAgeMillis) {
							reload = true;
						}
					}
					if (!reload) {
						newPlaylist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told before returning; onHandleIntent then stores the
						// playlist and broadcasts it.
						AudioService.onPlaylistLoaded(newPlaylist);

						return newPlaylist;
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
		return newPlaylist;
	}

	/**
	 * Falls back to UNKNOWN when nothing was stored; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, 0);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			final String name = preferences.getString(PREF_STATUS, status.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null or empty filename, or a null playlist, goes straight to ERROR_SAVING. Otherwise the
	 * playlist is written through a new loader that replaces the loader field, and the outcome
	 * becomes SAVED or ERROR_SAVING with the matching broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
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
		}
	}

	/**
	 * The field is updated first, then persisted with the synchronous commit, so readStatus
	 * elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		newIntent.addCategory(BROADCAST_DEFAULT_CATEGORY);
		newIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(newIntent);
	}

	private void persistStatus(final String name, final PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
		if (preferences != null) {
			SharedPreferences.Editor spe = preferences.edit();
			if (spe != null) {
				spe.putString(name, status.name());
				spe.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the current status field, so setStatus must be called before this;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_ERROR);
		newIntent.addCategory(BROADCAST_DEFAULT_CATEGORY);
		newIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			newIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(newIntent);
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than an instance field, so they work without
	 * a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, and onHandleIntent only runs after onCreate,
		// so it is always set by then.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// unless saving, cancel an unfinished load; always cancel an unfinished expansion
		if (!PlaylistStatus.SAVING.equals(status)) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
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
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so isLoadingOrExpanding reports
				// true from here on.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist newPlaylist = loadPlaylist(filename, maxPlaylistAge);
					// Cancellation is checked before the result, so a cancel during the load wins
					// even if a playlist came back; an expander cancelled earlier also counts.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist != null) {
						if (newPlaylist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(BROADCAST_DEFAULT_CATEGORY);
							// Stored before broadcasting, so receivers calling getCurrentPlaylist
							// get this playlist.
							loadedPlaylist = newPlaylist;
							newIntent.putExtra(EXTRA_FILENAME, filename);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
					} else {
						// A null result without a cancel means loadPlaylist already set NOT_FOUND,
						// STALE or ERROR_LOADING, and that status is sent in EXTRA_STATUS.
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(BROADCAST_DEFAULT_CATEGORY);
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(newIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so a concurrent setCurrentPlaylist can't change it
				// mid-expansion.
				final Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					final String loadedPlaylistId = playlist.id;
					// A missing extra leaves the id at 0, which is not a valid resource id, so
					// getStringArray throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descnsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this check, so saving can still be requested;
					// savePlaylist then reports ERROR_SAVING for it.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expanded = null;
					// The cancel flag is checked before any resources are read, so a cancel that
					// arrived earlier skips the whole expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the id, title and metadata from the snapshot;
							// expand takes the four arrays, and build returns a new Playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descnsResId);
								String[] trackTypes = resources.getStringArray(typesResId);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion takes priority over any result that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the snapshot taken before expansion, not the
						// expanded playlist.
						AudioService.onPlaylistExpanded(playlist);

						if (expanded != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(BROADCAST_DEFAULT_CATEGORY);
							// Replaced before broadcasting, as in LOAD, so receivers calling
							// getCurrentPlaylist get the expanded playlist.
							loadedPlaylist = expanded;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(newIntent);
						}
						// Saving runs after the EXPANDED broadcast, so receivers get that
						// broadcast before the saved or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				} else {
					// There is no current playlist to expand, so the error is broadcast with
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds at this moment; if it is null, the result is
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}

			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
				;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before the intent is queued, so CANCEL
		// takes effect while another request is still being handled. The CANCEL intent itself is
		// still passed to super and queued, where onHandleIntent does nothing with it.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
