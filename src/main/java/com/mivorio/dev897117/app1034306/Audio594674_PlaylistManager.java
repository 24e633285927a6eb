/*
 * Runs playlist work on a background worker thread: LOAD reads a saved playlist and checks its
 * age, EXPAND builds a playlist from string-array resources named in the intent, SAVE writes the
 * shared playlist to storage, and CANCEL sets cancellation flags. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences under "STATUS". Other
 * components can therefore follow progress through the static readStatus helpers without binding
 * to the service. Results go out as local broadcasts carrying filename, playlist id or status
 * extras. The loaded or expanded playlist is kept in a static field, which EXPAND and SAVE read as
 * their input, so those actions need a prior LOAD, EXPAND or setCurrentPlaylist call.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio594674_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance. It holds the last loaded or expanded playlist
	 * and is the input for EXPAND and SAVE.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread. It mirrors the last value setStatus
	 * persisted, and broadcastError and the not-loaded broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced on every load and save. onStartCommand and onDestroy mark it CANCELLED from the
	 * main thread, which the worker sees through isCancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;

	/**
	 * Holds the last expander created by EXPAND, so CANCEL or onDestroy can cancel an expansion
	 * that is still running.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set by a CANCEL intent and never reset. Every later LOAD or EXPAND handled by this instance
	 * therefore ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates an intent that makes this service load the playlist saved under
	 * the given filename, without any limit on the age of the saved copy.
	 */
	static Intent createLoadIntent(final Context context,
			final String playlistUrl) {
		// This action string is the one onHandleIntent matches to run loadPlaylist.
		final Intent intent = new Intent(
				"com.mivorio.dev897117.app1034306.Audio594674.PlaylistManager.action.LOAD",
				null, context, Audio594674_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME",
				playlistUrl);
		// Zero makes loadPlaylist skip the age check; an intent without this extra would get the
		// one-day default in onHandleIntent.
		intent.putExtra(
				"com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	public Audio594674_PlaylistManager() {
		// The name labels the worker thread that IntentService creates to run onHandleIntent.
		super("Audio594674_PlaylistManager");
	}

	/**
	 * Loads the playlist saved under the given filename and updates the
	 * status. Returns null if the file is missing or can't be read, if loading
	 * was cancelled or failed, or if the saved copy is older than
	 * <code>cacheExpiryMillisecs</code>; a value of zero or less disables the
	 * age check.
	 */
	private Playlist loadPlaylist(final String playlistUrl,
			final long cacheExpiryMillisecs) {
		final Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (null != playlistStore) {
			try {
				// The time is taken before loading, and age is measured from it against the stored
				// timestamp. For example, with an expiry of 86,400,000 ms, a copy saved 3,600,000
				// ms ago is FRESH, while one saved two days ago is STALE and yields null. A
				// timestamp in the future gives a negative age, which also counts as stale unless
				// the check is disabled.
				final long currentTime = System.currentTimeMillis();
				playlistStore.load(this, playlistUrl);
				// If the loader was cancelled, null is returned and the status is left as the
				// caller set it; if it reports an error, the status is ERROR_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					final long cacheAge = currentTime - playlistStore.timestamp;
					if (cacheExpiryMillisecs <= 0
							|| (cacheAge >= 0 && cacheAge <= cacheExpiryMillisecs)) {
						// The status is set to FRESH and AudioService is told before returning, so
						// both happen before the caller checks for cancellation and broadcasts.
						final Playlist playlistObj = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlistObj);
						return playlistObj;
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Reaching here always returns null: the copy was stale, loading failed or was cancelled,
		// or an exception was caught.
		return playlist;
	}

	/**
	 * Return the current playlist loading / expanding/ saving status
	 * 
	 * @return PlaylistStatus enumeration value
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// Reads the persisted value rather than the instance field, so it works from any component
		// even when the service isn't running. If the stored string is not an enum name, valueOf
		// throws IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = context.getSharedPreferences(
				"com.mivorio.dev897117.app1034306.Audio594674.PlaylistManager",
				Context.MODE_PRIVATE);
		if (null != pref && pref.contains("STATUS")) {
			status = PlaylistStatus.valueOf(pref.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Matches the preferences file name plus a dot, and is the start of the action and broadcast
	 * strings. The extra keys use a different prefix.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev897117.app1034306.Audio594674.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty name, skips straight to ERROR_SAVING. A failed save
	 * falls through to the same path.
	 */
	private void savePlaylist(final Playlist playlist,
			final String filenameOrUrl) {
		if (null != playlist && null != filenameOrUrl
				&& !"".equals(filenameOrUrl)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (null == playlistStore) {
				return;
			}
			try {
				playlistStore.save(this, filenameOrUrl);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filenameOrUrl);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
				// fall through to error handling
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The filename goes in the first argument, so it is sent as the FILENAME extra.
		broadcastError(filenameOrUrl, null);
	}

	/**
	 * Update the current playlist loading / expanding/ saving status (and write
	 * it to persistent storage)
	 * 
	 * @param status
	 *            PlaylistStatus enumeration
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field and the preference are written together, so in-process checks and readStatus
		// callers see the same value.
		this.status = status;
		writeStatusPref("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String filenameOrUrl) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.mivorio.dev897117.app1034306.Audio594674.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent
				.putExtra(
						"com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME",
						filenameOrUrl);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Store a status value in persistent storage (shared preferences)
	 * 
	 * @param playlistId
	 *            key string
	 * @param status
	 *            PlaylistStatus value
	 */
	private void writeStatusPref(final String playlistId,
			final PlaylistStatus status) {
		final SharedPreferences pref = getSharedPreferences(
				"com.mivorio.dev897117.app1034306.Audio594674.PlaylistManager",
				Context.MODE_PRIVATE);
		if (null != pref) {
			final SharedPreferences.Editor prefsEd = pref.edit();
			if (null != prefsEd) {
				prefsEd.putString(playlistId, status.name());
				// commit writes synchronously, so readStatus elsewhere sees the new value once
				// setStatus returns. This blocking write happens on the worker thread.
				prefsEd.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the current field, so callers set the status first. The first
	 * argument is stored as FILENAME and the second as PLAYLIST_ID, and each is left out when
	 * null.
	 */
	private void broadcastError(final String errorMessage, final String url) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.mivorio.dev897117.app1034306.Audio594674.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent
				.putExtra(
						"com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS",
						status.name());
		if (null != errorMessage) {
			broadcastIntent
					.putExtra(
							"com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME",
							errorMessage);
		}
		if (null != url) {
			broadcastIntent
					.putExtra(
							"com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID",
							url);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * These helpers reflect the last persisted status, which may have been written by an earlier
	 * service run.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent reaches onHandleIntent, so every broadcast path has a manager
		// to use.
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Don't cancel a save-thread if it's running
		if (status != PlaylistStatus.SAVING) {
			// The loader is cancelled by setting its state directly. The expander below is
			// cancelled whether or not a save is running.
			if (null != playlistStore
					&& (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != playlistExpander
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Intents arrive here one at a time, in order, on the worker thread. A CANCEL intent also
		// reaches here but has already been handled in onStartCommand.
		if (null != intent) {
			final String action = intent.getAction();
			Playlist playlist = null;
			if ("com.mivorio.dev897117.app1034306.Audio594674.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME");
				// createLoadIntent always supplies 0, so this default applies only to intents
				// built elsewhere.
				long cacheExpiryMillisecs = intent
						.getLongExtra(
								"com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS",
								// Default to max. 1 day cache expiry
								24 * 60 * 60 * 1000);
				if (null != filename && !"".equals(filename)) {
					playlist = loadPlaylist(filename, cacheExpiryMillisecs);
					// Cancellation is checked after loading because CANCEL can arrive on the main
					// thread mid-load. Any flag wins even if a playlist was read, though
					// loadPlaylist has already set FRESH and notified AudioService.
					if (!cancelled
							&& (null == playlistStore || !playlistStore
									.isCancelled())
							&& (null == playlistExpander || !playlistExpander
									.isCancelled())) {
						if (null != playlist) {
							if (null != playlist) {
								// Update activity to reflect new playlist
								
								final Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction("com.mivorio.dev897117.app1034306.Audio594674.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is set before sending, so receivers calling
								// getCurrentPlaylist see the new playlist.
								Audio594674_PlaylistManager.sharedPlaylist = playlist;
								broadcastIntent
										.putExtra(
												"com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME",
												filename);
								broadcastIntent
										.putExtra(
												"com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID",
												playlist.id);
								broadcastManager
										.sendBroadcast(broadcastIntent);
							}
						} else {
							// Notify UI that no playlist was loaded
							
							final Intent failureIntent = new Intent();
							failureIntent
									.setAction("com.mivorio.dev897117.app1034306.Audio594674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							failureIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded: NOT_FOUND, STALE,
							// ERROR_LOADING, or LOADING when the loader was cancelled.
							failureIntent
									.putExtra(
											"com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS",
											status.name());
							failureIntent
									.putExtra(
											"com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME",
											filename);
							broadcastManager
									.sendBroadcast(failureIntent);
						}
					} else {
						// Notify UI of cancellation
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// Notify UI of error (missing filename)
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev897117.app1034306.Audio594674.PlaylistManager.action.EXPAND"
					.equals(action)) {
				// Needs a playlist already in the static field; without one, the outer else sets
				// ERROR_EXPANDING and broadcasts with no extras.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist sourcePlaylist = Audio594674_PlaylistManager.sharedPlaylist;
				String playlistId = null;
				if (null != sourcePlaylist) {
					playlistId = sourcePlaylist.id;
					// Each id must name a string-array resource. The four arrays are read and
					// passed together to expand.
					final int filesResId = intent
							.getIntExtra(
									"com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesResId = intent
							.getIntExtra(
									"com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descsResId = intent
							.getIntExtra(
									"com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									"com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String filenameOrUrl = intent
							.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME");
					// Saving needs both the flag and a non-empty name. A null name passes this
					// test, but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpansion = !"".equals(filenameOrUrl)
							&& intent
									.getBooleanExtra(
											"com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					// Bails out before building anything when a CANCEL has already arrived, so no
					// expander is created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						playlist = null;
						return;
					} else if (null != sourcePlaylist) {
						final Resources resources = getResources();
						if (null != resources) {
							playlistExpander = new Playlist.PlaylistExpander(
									sourcePlaylist.id,
									sourcePlaylist.title);
							if (null != playlistExpander) {
								final String[] filenames = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// Metadata is copied from the source, so the expanded playlist
								// keeps its description, author, image and link.
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.imageUrl = sourcePlaylist.imageUrl;
								playlistExpander.link = sourcePlaylist.link;
								playlist = playlistExpander.expand(filenames, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expanding because CANCEL can cancel the expander mid-run; the
					// built result is then discarded.
					if (null != playlistExpander && playlistExpander.isCancelled()) {
						// Notify UI of cancellation
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (null != playlist) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, while the expanded one
						// replaces the static field below.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (null != playlist) {
							// Update activity to reflect new playlist
							
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.mivorio.dev897117.app1034306.Audio594674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							Audio594674_PlaylistManager.sharedPlaylist = playlist;
							broadcastIntent
									.putExtra(
											"com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID",
											playlist.id);
							broadcastManager
									.sendBroadcast(broadcastIntent);
						}
						// Runs on the same worker thread after the broadcast, so the status moves
						// from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpansion) {
							savePlaylist(playlist, filenameOrUrl);
						}
					} else {
						// Notify UI that no playlist was expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev897117.app1034306.Audio594674.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Saves whatever the static field holds; if it is empty, savePlaylist sets
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist sourcePlaylist = Audio594674_PlaylistManager.sharedPlaylist;
				savePlaylist(
						sourcePlaylist,
						intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev897117.app1034306.Audio594674.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Nothing to do just "fall through" to cancellation handling in
				// onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// CANCEL is handled here on the main thread so it takes effect while earlier intents are
		// still running on the worker. The flags are set before stopSelf, so the worker sees them
		// at its next check.
		if (null != intent
				&& "com.mivorio.dev897117.app1034306.Audio594674.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
			cancelled = true;
			if (null != playlistStore) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != playlistExpander) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// Every intent, CANCEL included, is passed on to be queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
