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
 * Requests run one at a time on the IntentService worker thread. Status is kept in a field for
 * broadcasts and in shared preferences so any component can read it through readStatus().
 */
public class Audio594634_PlaylistManager extends IntentService {

	private static final String PREFIX = "com.mivorio.dev897117.app1034306.Audio594634.PlaylistManager.";

	// intent extras use a shorter prefix than the actions and broadcasts
	private static final String EXTRA_PREFIX = "com.mivorio.dev897117.app1034306.PlaylistManager.";

	// intent actions and extras
	// send these intent actions to the PlaylistManager to trigger the service operation
	private static final String ACTION_LOAD =
			PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =
			PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =
			PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =
			PREFIX + "action.CANCEL";
	// service broadcast actions
	// broadcast from the PlaylistManager to all registered receivers
	private static final String BCAST_PLAYLIST_LOADED =
			PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED =
			PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_EXPANDED =
			PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BCAST_PLAYLIST_SAVED =
			PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BCAST_ERROR =
			PREFIX + "broadcast.ERROR";
	// intent extras
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";

	// name of shared preference used to publish PLaylistManager status
	private static final String STATUS_PREFS_NAME =
			"com.mivorio.dev897117.app1034306.Audio594634.PlaylistManager";

	// key is the name of the shared preference where the status is stored
	// value is the last-set PlaylistStatus
	private static final String STATUS_KEY =
			"STATUS";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand() and onDestroy() cancel through these fields on the main
	 * thread while a request is running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Nothing here resets this to false, so after one cancel every later load or expand in this
	 * service instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the playlist outlives the service instance. Broadcasts carry only ids, and
	 * receivers read the playlist through getCurrentPlaylist().
	 */
	private static Playlist lastPlaylist;

	public Audio594634_PlaylistManager() {
		super("Audio594634_PlaylistManager");
	}

	// static helpers that build the Intents to send to the service

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio594634_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a value of zero here means that any age is OK
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return intent;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {

		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf() throws
	 * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, 0);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			statusResult = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return statusResult;
	}

	private void putStatus(String key, PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {

		this.status = status;
		// also publish the status through the shared preferences
		putStatus(STATUS_KEY, status);
	}

	@Override
	public void onCreate() {

		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Returns null unless the file loads and is fresh enough. If the loader is cancelled without
	 * an exception, the status stays as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;
		PlaylistStatus status = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {

				// Taken before open() so the time spent opening doesn't add to the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isCancelled() == false && loader.hasFailed() == false) {

					// Example: now 100000 and timestamp 40000 give an age of 60000, accepted when
					// the maximum is 0 or at least 60000.
					long ageMillisecs = (now - loader.timestamp);

					// a zero or negative maximum accepts any age
					// a load from the future counts as stale
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {

						playlist = loader.read(this);
						status = PlaylistStatus.FRESH;
						// publish the playlist to the AudioService
						AudioService.onPlaylistLoaded(playlist);
					} else {
						status = PlaylistStatus.STALE;
					}
				} else if (loader.hasFailed()) {
					status = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException fnf) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException io) {
				io.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}

			// a cancelled load leaves the status as it was
			if (status != null)
				setStatus(status);
		}

		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast. Success sets SAVED and then broadcasts.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the loader means a cancel during the save reaches the save rather than an
			// earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {

					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);

				} catch (IOException io) {
					io.printStackTrace();
				}
			}
		}

		// if there's an error saving, a service broadcast's been sent
		if (saved == false) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches the running
	 * load or expand at once. The CANCEL intent still goes to super and later does nothing in
	 * onHandleIntent().
	 */
	@Override
	public int onStartCommand(Intent intent, int i, int j) {

		// this looks for the cancel request and cancels
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {

				// cancel and stop everything
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, i, j);
	}

	/**
	 * A loader is left alone while the status is SAVING, so the file write can finish.
	 */
	@Override
	public void onDestroy() {

		// don't interrupt a save in progress
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {

			String intentAction = intent.getAction();

			if (ACTION_LOAD.equals(intentAction)) {

				// Set before the filename check, so an empty filename moves from LOADING to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				Playlist playlist = null;

				if (filename != null && !"".equals(filename)) {

					playlist = loadPlaylist(filename, maxAgeMillisecs);

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// only send the Playlist Loaded broadcast if it wasn't cancelled
				// if it was cancelled, send something different
				if (cancelled == false) {

					// The loader check catches a cancel that loadPlaylist() left out of the
					// status. The expander check catches a cancel aimed at an expansion.
					if ((loader == null || loader.isCancelled() == false) &&
							(expander == null || expander.isCancelled() == false)) {

						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers find it through
								// getCurrentPlaylist().
								lastPlaylist = playlist;

								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								// receivers read the playlist itself through getCurrentPlaylist()
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {

							// the application works out what to do with a playlist that wasn't loaded

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Holds STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(intentAction)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expands whatever the last load or expand left behind. With none, ERROR_EXPANDING
				// goes out with no filename or id.
				Playlist playlist = lastPlaylist;
				Playlist expanded = null;

				if (playlist != null) {

					// Kept so the error broadcasts below can name the source playlist.
					String playlistId = playlist.id;
					int filesResId = 0;
					int titlesResId = 0;
					int typesResId = 0;
					int descResId = 0;
					String filename = "";
					boolean saveAfterExpanding = false;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {

						// A missing resource id comes back as 0, and getStringArray(0) throws
						// Resources.NotFoundException.
						filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						// A missing filename is null, which passes the zero-length test below. In
						// that case savePlaylist() reports ERROR_SAVING.
						filename = intent.getStringExtra(EXTRA_FILENAME);
						// only save it if the filename's not zero length
						saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

						Resources resources = getResources();
						if (resources != null) {

							// Stored in the field before any work, so a cancel from
							// onStartCommand() can reach it.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {

								String[] files, titles, types, descs;

								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								// descriptions length should really be checked
								// against files, titles and types

								descs = resources.getStringArray(descResId);
								types = resources.getStringArray(typesResId);

								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								
								expanded = expander.expand(files, titles, descs, types).build();
							}
						}
					}

					// if expanding was cancelled, send the cancelled error and don't save

					if (expander != null && expander.isCancelled()) {
						// Checked before the result, so a cancel wins even if build() returned a
						// playlist. Nothing is saved in that case.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {

						// Set before any save, so with saving on the status moves on to SAVING and
						// then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// publish the original playlist to the AudioService
						AudioService.onPlaylistExpanded(playlist);

						if (expanded != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// A later EXPAND or SAVE works from the expanded playlist, not the
						// original.
						lastPlaylist = expanded;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						// receivers read the playlist itself through getCurrentPlaylist()
						broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
							savePlaylist(expanded, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(intentAction)) {

				// get filename from intent
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// set saving status now, and after calling in to save

				setStatus(PlaylistStatus.SAVING);
				// Saves whatever lastPlaylist holds. A null playlist gives ERROR_SAVING.
				savePlaylist(lastPlaylist, filename);

			} else if (ACTION_CANCEL.equals(intentAction)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}
}
