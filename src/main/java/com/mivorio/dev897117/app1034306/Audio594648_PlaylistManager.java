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
 * Loads, expands and saves the playlist
 */
public class Audio594648_PlaylistManager extends IntentService {
	/**
	 * The actions handled by this service
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev897117.app1034306.Audio594648.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev897117.app1034306.Audio594648.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev897117.app1034306.Audio594648.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev897117.app1034306.Audio594648.PlaylistManager.action.CANCEL";

	/**
	 * The broadcasts sent by this service
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev897117.app1034306.Audio594648.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1034306.Audio594648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1034306.Audio594648.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev897117.app1034306.Audio594648.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev897117.app1034306.Audio594648.PlaylistManager.broadcast.ERROR";

	/**
	 * The intent extras
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The max age used when the load intent carries none (one day)
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * The name of the preferences holding the status
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev897117.app1034306.Audio594648.PlaylistManager";

	/**
	 * The preferences key for status
	 */
	private static final String STATUS = "STATUS";

	/**
	 * The status of the current PlaylistManager
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The loader
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The expander
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Whether this task was cancelled
	 */
	private volatile boolean cancelled;

	/**
	 * The broadcast manager
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The most recently loaded playlist
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Creates an {@link IntentService}
	 */
	public Audio594648_PlaylistManager() {
		// The name given here is used for the worker thread of the IntentService.
		super("Audio594648_PlaylistManager");
	}

	/**
	 * Invoked when the service is created
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Initialize the broadcast manager
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Invoked when the service is not longer valid
	 */
	@Override
	public void onDestroy() {
		// Cancel the loading/expanding if it is still in progress
		if(status != PlaylistStatus.SAVING) {
			// While saving, loader holds the saver built in savePlaylist, so it is left alone;
			// only a load in progress is cancelled here. The expander is cancelled in every
			// status.
			if(loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles intents
	 * 
	 * @param intent
	 *            the {@link Intent} containing the command
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Determine the type of intent
			final String action = intent.getAction();

			// Handle loading
			if (ACTION_LOAD.equals(action)) {
				// The status goes into shared preferences so readStatus, isExpanding and the like
				// can see it from other components.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeInMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// Check the filename
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Do the loading
				Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);

				// See if the process was cancelled
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Check that the playlist was loaded
				if (playlist == null) {
					// The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or
					// still LOADING when the loader reported cancelled without an exception.
					Intent broadcast = new Intent();
					broadcast
							.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}

				// Broadcast whether the playlist was loaded
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast
							.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so receivers calling getCurrentPlaylist see this
					// playlist.
					loadedPlaylist = playlist;

					// Add the filename and the playlist id
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}

			// Handle expanding tracks
			else if (ACTION_EXPAND.equals(action)) {
				// Indicate to the activity that expanding is in progress
				setStatus(PlaylistStatus.EXPANDING);
				// Get the results from the previous load
				Playlist loadedPlaylist = Audio594648_PlaylistManager.loadedPlaylist;
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Track the id of the loaded playlist
				String loadedplaylistId = loadedPlaylist.id;

				// Get the files, titles, descriptions, and track types
				final int fileArrayResourceId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int titleArrayResourceId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionArrayResourceId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypeArrayResourceId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);

				// Get the filename
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);

				// Get whether the playlist should be saved after expanding
				boolean saveAfterExpanding = intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false)
						&& !"".equals(filename);

				// Initialize the updated playlist
				Playlist expandedPlaylist = null;

				// Send an error broadcast if the process was cancelled
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else {
					// Get the resources
					final Resources resources = getResources();

					if (resources != null) {
						// Expand the track collections
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
								loadedPlaylist.title);
						if (expander != null) {
							// Read the resource arrays
							final String[] files = resources
									.getStringArray(fileArrayResourceId);
							final String[] titles = resources
									.getStringArray(titleArrayResourceId);
							final String[] descriptions = resources
									.getStringArray(descriptionArrayResourceId);
							final String[] trackTypes = resources
									.getStringArray(trackTypeArrayResourceId);

							// Populate values from the current playlist
							expander.description = loadedPlaylist.description;
							expander.imageUrl = loadedPlaylist.imageUrl;
							expander.author = loadedPlaylist.author;
							expander.link = loadedPlaylist.link;

							expandedPlaylist = expander
									.expand(files, titles, descriptions,
											trackTypes).build();
						}
					}
				}

				// Determine whether the expansion has been cancelled
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedplaylistId);
					return;
				}

				// Check that the expansion was successful
				if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedplaylistId);
					return;
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(loadedPlaylist);
				}

				// Broadcast the update
				if (expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast
							.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the stored one before the broadcast, so a
					// later save action writes the expanded version.
					Audio594648_PlaylistManager.loadedPlaylist = expandedPlaylist;

					// Save the playlist id
					broadcast.putExtra(EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}

				// Save the playlist if required
				if (saveAfterExpanding) {
					// expandedPlaylist is non-null here. The status moves on to SAVING, then SAVED
					// or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			}

			// Handle saving the playlist
			else if (ACTION_SAVE.equals(action)) {
				// Indicate to the activity that saving is in progress
				setStatus(PlaylistStatus.SAVING);

				// Get the playlist (if it was updated)
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds: the last loaded or expanded playlist, or
				// one set through setCurrentPlaylist. A null playlist gives ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}

			// Handle cancelling the load/expansion
			else if (ACTION_CANCEL.equals(action)) {
				// NO OP because cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Loads the playlist at the given filename if the age of the playlist is
	 * less than or equal to the max age
	 * 
	 * @param filename
	 *            the location of the playlist
	 * @param maxAgeInMilliSecs
	 *            the maximum age of the playlist to be considered
	 * @return the playlist if it was loaded and had an age less than or equal
	 *         to maxAgeInMilliSecs; otherwise null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
		// Create the loader
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		// Load the tracks
		try {
			// Load the playlist
			final long playlistLoadStartTime = System.currentTimeMillis();
			// A FileNotFoundException sets NOT_FOUND and any other IOException sets ERROR_LOADING;
			// both return null.
			loader.load(this, filename);

			// The playlist should not be returned if the loader was cancelled
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}

			// Compute the age of the playlist
			final long ageOfPlaylist = playlistLoadStartTime
					- loader.timestamp;

			// Check the age of the playlist
			if (maxAgeInMilliSecs > 0
					&& (ageOfPlaylist < 0 || ageOfPlaylist > maxAgeInMilliSecs)) {
				// Playlist is too old so return null
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			// Create a playlist
			Playlist playlist = loader.read(this);
			// FRESH is stored and the audio service is given the playlist before it is returned to
			// the caller.
			setStatus(PlaylistStatus.FRESH);

			// Pass the playlist to the audio service
			AudioService.onPlaylistLoaded(playlist);

			// Return the playlist
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Gets the current status of loading or loading and expanding
	 * 
	 * @param context
	 *            the {@link ContextWrapper}
	 * 
	 * @return the playlist status
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// Initialize a flag to return if the status was not determined
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

		// Get the status
		final SharedPreferences settings = context.getSharedPreferences(
				PREFERENCES_NAME, 0);
		if (settings != null) {
			if (settings.contains(STATUS)) {
				// Get the status that was set by the service
				final String status = settings.getString(
						STATUS,
						defaultStatus
								.name());

				// Determine the status
				return PlaylistStatus.valueOf(status);
			}
		}
		return defaultStatus;
	}

	/**
	 * Checks whether expanding is in progress
	 * 
	 * @param context
	 *            the {@link ContextWrapper}
	 * @return true if expanding is in progress
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether loading or expanding is in progress
	 * 
	 * @param context
	 *            the {@link ContextWrapper}
	 * @return true if loading or expanding is in progress
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets whether saving or expanding is in progress
	 * 
	 * @param context
	 *            the {@link ContextWrapper}
	 * @return true if saving or expanding is in progress
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets the name prefix of this service
	 * 
	 * @return the name prefix, ending in a dot
	 */
	public static String getPrefix() {
		// This is PREFERENCES_NAME with a trailing dot added.
		return "com.mivorio.dev897117.app1034306.Audio594648.PlaylistManager.";
	}

	/**
	 * Sets the current playlist
	 * 
	 * @param playlist
	 *            the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Gets the current playlist
	 * 
	 * @return the playlist
	 */
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Saves the playlist to the given file
	 * 
	 * @param playlist
	 *            the playlist to be saved
	 * @param filename
	 *            the location to save the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Check the playlist file
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Create the saver
		setStatus(PlaylistStatus.SAVING);
		// The loader field is reused as the saver; this is why onDestroy does not cancel the
		// loader while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		// Save the tracks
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

	/**
	 * Sets the status of loading or loading and expanding to the given value
	 * 
	 * @param status
	 *            the new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}

	/**
	 * Broadcasts that saving was complete
	 * 
	 * @param playlistFilename
	 *            the file that was saved
	 */
	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent broadcast = new Intent();
		broadcast
				.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Puts the given string value for the given key
	 * 
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	private void putStatus(String key, PlaylistStatus value) {
		final SharedPreferences settings = getSharedPreferences(
				PREFERENCES_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings
					.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so the stored status is current before any
				// following broadcast is sent.
				editor.commit();
			}
		}
	}

	/**
	 * If the cancel intent is used, cancel the process so that it quits at the
	 * next available opportunity
	 * 
	 * @param intent
	 *            the {@link Intent} used to start/continue this service
	 * @param flags
	 *            flags
	 * @param startId
	 *            a short-lived id which increases sequentially while the
	 *            service is running
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches work
		// already running in onHandleIntent. The flags are volatile because the worker thread
		// reads them.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// Stop the service
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Broadcasts a failure
	 * 
	 * @param filename
	 *            the playlist being accessed when the error occurred
	 * @param playlistId
	 *            the id of the playlist
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent, so callers set the status before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		// The filename and id extras are added only when they are non-null, so receivers must
		// allow for them being absent.
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Creates an intent to load a playlist
	 * 
	 * @param context
	 *            the {@link Context}
	 * @param filename
	 *            the filename of the playlist
	 * 
	 * @return the intent to perform the load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
				null, context, Audio594648_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// Zero turns off the age check, so this load accepts a playlist of any age;
		// DEFAULT_MAX_AGE_MILLISECS applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
