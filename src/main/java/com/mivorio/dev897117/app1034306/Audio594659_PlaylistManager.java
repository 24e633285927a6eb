/*
 * Runs playlist load, expand and save requests one at a time, in arrival order, on the
 * IntentService worker thread. Cancel requests are handled earlier, on the main thread, in
 * onStartCommand. Each step records a PlaylistStatus in the status field and in private shared
 * preferences, then reports the outcome as a local broadcast carrying the file name, playlist id
 * or status name. The static currentPlaylist is the shared state: a successful load or expand
 * replaces it just before broadcasting, and expand and save both read it, so they need a prior
 * load or setCurrentPlaylist call. The loader and expander fields hold the job in progress so that
 * cancel and onDestroy can stop it from another thread.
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
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * Each status change is also written to shared preferences, so other code can read it through
 * readStatus without holding the service.
 */
public class Audio594659_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names build on PREFIX; PREFS_NAME is the same text without the trailing
	 * dot and names the preferences file that holds the status.
	 */
	private static final String PREFIX = "com.mivorio.dev897117.app1034306.Audio594659.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev897117.app1034306.Audio594659.PlaylistManager";

	private static final String ACTION_PREFIX = PREFIX + "action.";
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Extras use a prefix without the audio component id.
	private static final String EXTRA_PREFIX = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Key of the single preference entry that putStatus writes and readStatus reads.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist survives from one service instance to the next, since the service
	 * stops itself once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set by a cancel intent in onStartCommand and checked during load and expand; no code here
	 * clears it, so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced by each new load, save or expand, so cancel and onDestroy always act on the latest
	 * job.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	public Audio594659_PlaylistManager() {
		super("Audio594659_PlaylistManager");
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * These checks read the persisted status, not the instance field, so they work from any
	 * component even when the service is not running.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(settings != null && settings.contains(STATUS)) {
			String statusString = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// constant name; putStatus only ever stores name().
			playlistStatus = PlaylistStatus.valueOf(statusString);
		}
		return playlistStatus;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio594659_PlaylistManager.currentPlaylist = playlist;
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent =
				new Intent(ACTION_LOAD, null,
						context, Audio594659_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this load accepts a
		// saved playlist of any age, unlike a load intent without this extra, which gets the
		// one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is stale, missing, failed or cancelled; the status set here tells
	 * these apart. A cancelled loader with no exception leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Age is measured from the time taken before loading: a timestamp 1000 ms before
				// now gives an age of 1000, which is accepted under the default limit of 86400000.
				long nowMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					final long ageMillis = nowMillisecs - loader.timestamp;
					// A zero or negative limit accepts any age; otherwise a negative age, from a
					// timestamp later than now, also counts as stale.
					if(maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						playlist = loader.read(this);
						// FRESH is set only after read returns, so a read that throws ends in
						// NOT_FOUND or ERROR_LOADING instead.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (IOException e) {
				if(e instanceof FileNotFoundException) {
					setStatus(PlaylistStatus.NOT_FOUND);
				} else {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Storing the loader in the field lets onDestroy see it; onDestroy skips cancelling it
		// while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a load that is still running or pending is
		// marked cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}

		final String action = intent.getAction();

		if(ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if(filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the result, so a cancel arriving after a
				// successful read still reports CANCELLED_LOADING, and currentPlaylist is not
				// replaced because only broadcastLoaded sets it.
				if(cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if(playlist != null) {
					broadcastLoaded(playlist, filename);
				}
				else {
					broadcastNotLoaded(filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			boolean saveAfterExpand = false;
			String filename = "";
			Playlist playlist = null;
			// A local copy of the static field, so the whole expand works on one playlist even if
			// setCurrentPlaylist is called meanwhile.
			Playlist playlistToExpand = currentPlaylist;
			if(playlistToExpand != null) {
				playlistId = playlistToExpand.id;
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename extra gives null, which passes the empty-string test, so
				// savePlaylist then reports ERROR_SAVING.
				saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else if(playlistToExpand != null) {
					Resources res = getResources();
					if(res != null) {
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
						if(expander != null) {
							// Each of the four extras must name a string array resource; the
							// arrays go to expand in the order files, titles, descriptions, track
							// types.
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] desc = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.author = playlistToExpand.author;
							expander.link = playlistToExpand.link;
							expander.description = playlistToExpand.description;
							expander.imageUrl = playlistToExpand.imageUrl;
							Playlist myPlaylist = expander.expand(files, titles, desc, trackTypes).build();
							playlist = myPlaylist;
						}
					}
				}
				// Checked before the result, so a cancel during expand reports CANCELLED_EXPANDING
				// even if build returned a playlist.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if(playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlistToExpand);
					broadcastExpanded(playlist, playlistToExpand.id);
					// The save runs only after broadcastExpanded has made the expanded playlist
					// current, and it moves the status on to SAVING, then SAVED or ERROR_SAVING.
					if(saveAfterExpand) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The save writes whatever currentPlaylist holds when this intent is handled, not when
			// it was sent.
			savePlaylist(currentPlaylist, filename);
		} else if(ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so a cancel
				// takes effect at once instead of waiting behind queued work.
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Cancel intents are still passed on and queued, and onHandleIntent does nothing for them.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		putStatus(STATUS, playlistStatus);
	}

	private void putStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences settings =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(key, playlistStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastLoaded(Playlist playlist, String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is replaced before the broadcast goes out, so receivers calling
		// getCurrentPlaylist see the new playlist.
		this.currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist, so receivers can tell
		// why nothing was loaded.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastExpanded(Playlist playlist, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		this.currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status set just before, such as CANCELLED_LOADING or ERROR_SAVING; the file name and
		// playlist id are added only when they are known.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
