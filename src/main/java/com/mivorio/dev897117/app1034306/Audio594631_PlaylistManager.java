/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action. Every step records a PlaylistStatus in the status field and
 * in private SharedPreferences, so other components can poll it through readStatus and the is...
 * helpers without binding to the service. Results go out as local broadcasts. A successful load or
 * expand replaces the static currentPlaylist, which later expand and save requests read as their
 * input. A CANCEL intent is handled in onStartCommand on the main thread, where it flags the
 * loader, the expander and the cancelled field that the worker checks.
 */
package com.mivorio.dev897117.app1034306;

import static com.mivorio.dev897117.app1034306.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio594631_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.mivorio.dev897117.app1034306.Audio594631.PlaylistManager";   // name of the SharedPreferences
	private static final String PREFS_PREFIX = PREFS_NAME + '.';
	private static final String EXTRA_PREFIX = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.";
	public static final String PREFS_STATUS = "STATUS";
	private static final String ACTION_LOAD = PREFS_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFS_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFS_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFS_PREFIX + "action.CANCEL";
	private static final String BROADCAST_ERROR = PREFS_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFS_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFS_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_IN_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final long DEFAULT_MAX_AGE_IN_MILLISECS = 24 * 60 * 60 * 1000L; // 24 hours
	/**
	 * These fields are volatile because onStartCommand and onDestroy read and write them on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Static, so it outlives each service instance and is shared with other classes through the
	 * package-level getter and setter. Expand and save requests read it instead of taking a
	 * playlist in the intent.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio594631_PlaylistManager() {
		super("Audio594631_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A max age of 0L turns off the staleness check in loadPlaylist, because that check needs
	 * maxAgeInMillisecs > 0L. A load intent that lacks this extra falls back to the 24-hour
	 * default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio594631_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
		return intent;
	}

	public static String getPrefix() {
		return PREFS_PREFIX;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Otherwise it maps the stored enum name
	 * back with valueOf, which throws IllegalArgumentException if the name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == SAVING || status == EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING, so a save already in progress is not interrupted
		// by the service being destroyed. An expansion is cancelled in every status.
		if (status != SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					// cancel the loading
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				// cancel the expanding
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
				// LOADING is stored before any work starts, so isLoadingOrExpanding reports true
				// for the whole load.
				setStatus(LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, DEFAULT_MAX_AGE_IN_MILLISECS);
				Playlist loadedPlaylist = null;
				// A null or empty filename skips loading entirely and reports ERROR_LOADING with
				// an error broadcast.
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAgeInMillisecs);
					// Cancellation is taken from any of three sources. When none is set, the
					// loaded broadcast goes out even if loadedPlaylist is null;
					// broadcastPlaylistLoaded then sends NOT_LOADED carrying the status that
					// loadPlaylist left, such as STALE or NOT_FOUND.
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
						// if it wasn't cancelled
						// notify the result
						broadcastPlaylistLoaded(loadedPlaylist, filename);
					} else {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				// The playlist to expand comes from the static currentPlaylist, not from the
				// intent. The four resource IDs read below default to 0 when absent.
				final Playlist playlistToExpand = Audio594631_PlaylistManager.currentPlaylist;
				String playlistId = null;
				String filename;
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					boolean saveAfterExpanding;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving here. A missing (null) filename passes
					// this check, and savePlaylist then rejects it with ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					final Playlist expandedPlaylist;

					// A CANCEL that arrived before expansion starts ends the request here with
					// CANCELLED_EXPANDING, and the expander is never built.
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						expandedPlaylist = null;
						return;
					} else if (playlistToExpand != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// apply the playlist attributes to the expander
								expander.description = playlistToExpand.description;
								expander.imageUrl = playlistToExpand.imageUrl;
								expander.author = playlistToExpand.author;
								expander.link = playlistToExpand.link;

								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
									.build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					// Cancellation is checked again after expand returns and overrides any result
					// it produced.
					if (expander != null && expander.isCancelled()) {
						// the expansion was cancelled
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(EXPANDED);
							// AudioService receives the original playlistToExpand, while the
							// broadcast and currentPlaylist receive the expanded copy.
							AudioService.onPlaylistExpanded(playlistToExpand);
							// notify the result
							broadcastPlaylistExpanded(expandedPlaylist);
							// The save runs on the same worker thread after the expanded
							// broadcast, so the status moves EXPANDED, then SAVING, then SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding) { // also need to save the expanded playlist
								savePlaylist(expandedPlaylist, filename);
							}
						} else { // expanding was not cancelled, but there was an error. Expanded playlist is null
							setStatus(ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {  // currentPlaylist was null, nothing to expand
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds when this intent is handled. A null
				// playlist ends in ERROR_SAVING.
				savePlaylist(Audio594631_PlaylistManager.currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a CANCEL
			// takes effect while an earlier intent is still being handled. The CANCEL intent
			// itself is still queued by super and does nothing in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
	 * A null playlist, a null or empty filename, or an IOException from save all end in
	 * ERROR_SAVING and an error broadcast carrying the filename. Only a completed save reaches
	 * SAVED and the saved broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(SAVED);
				// notify the result
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns a playlist only when the load was not cancelled, did not fail and is fresh enough.
	 * Every other path returns null and leaves its reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist loadedPlaylist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before load, so age is measured from the start of the request.
				// Example: with the default max age of 86,400,000 ms and a timestamp 90,000,000 ms
				// before now, the age exceeds the limit and the result is STALE with null
				// returned. A timestamp later than now gives a negative age, which is also STALE.
				final long now = System.currentTimeMillis();

				playlistStore.load(this, filename);

				// If the loader was cancelled, status stays LOADING and null is returned; if it
				// failed without throwing, status becomes ERROR_LOADING and null is returned.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					final long ageInMillisecs = now - playlistStore.timestamp;
					if (maxAgeInMillisecs > 0L &&
						(ageInMillisecs < 0L || ageInMillisecs > maxAgeInMillisecs)) {
						setStatus(STALE);
					} else {
						// it's not too old
						loadedPlaylist = playlistStore.read(this);
						setStatus(FRESH);
						// Passes the playlist to AudioService before the caller broadcasts it.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * The field is updated first, so broadcasts built right after this call carry the new
	 * status.name().
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// save in shared preferences
		saveStatus(PREFS_STATUS, status);
	}

	/**
	 * On success the playlist is stored in currentPlaylist before the broadcast, so receivers that
	 * call getCurrentPlaylist see the new one. The failure broadcast carries the status name
	 * instead of a playlist id.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// store it for other components to access
			setCurrentPlaylist(playlist);
			// attach the filename to the intent
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		} else { // nothing was loaded
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			// attach the filename to the intent
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * A null playlist sends nothing and leaves currentPlaylist unchanged.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// store it for other components to access
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// attach the filename to the intent
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Always carries the current status name, so receivers can tell, for example,
	 * CANCELLED_LOADING from ERROR_LOADING. Filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// attach the filename to the intent if it is not null
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String name, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously rather than in the background, so the new status is
				// already on disk when the next step or another component's readStatus runs.
				editor.commit();
			}
		}
	}

}
