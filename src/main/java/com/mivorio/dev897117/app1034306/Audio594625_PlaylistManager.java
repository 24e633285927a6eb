/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are caught earlier in onStartCommand on the main thread. Each step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences, so the static readStatus
 * helpers can check progress from any context. Results are stored in the static currentPlaylist
 * and announced through LocalBroadcastManager with the BROADCAST_* actions, carrying a filename,
 * playlist id or status name. Expand and save both work on currentPlaylist, so they rely on an
 * earlier load or setCurrentPlaylist.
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

public class Audio594625_PlaylistManager extends IntentService {
	/**
	 * The LOAD intent reads EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS. A missing max age defaults
	 * to 86400000 ms in onHandleIntent, and a value of 0 or less turns off the staleness check.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev897117.app1034306.Audio594625.PlaylistManager.action.LOAD";
	public static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String ACTION_EXPAND = "com.mivorio.dev897117.app1034306.Audio594625.PlaylistManager.action.EXPAND";
	/**
	 * These four resource ids name string arrays handed to the expander. Each defaults to 0 when
	 * the extra is absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * This flag is honoured only when EXTRA_FILENAME is not the empty string. A null filename
	 * still passes that test and then fails inside savePlaylist with ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String ACTION_SAVE = "com.mivorio.dev897117.app1034306.Audio594625.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL = "com.mivorio.dev897117.app1034306.Audio594625.PlaylistManager.action.CANCEL";

	/**
	 * Carries PlaylistStatus.name() in the PLAYLIST_NOT_LOADED and ERROR broadcasts, so receivers
	 * can turn it back into an enum with valueOf.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev897117.app1034306.Audio594625.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1034306.Audio594625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev897117.app1034306.Audio594625.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1034306.Audio594625.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_ERROR = "com.mivorio.dev897117.app1034306.Audio594625.PlaylistManager.broadcast.ERROR";

	/**
	 * Builds the package name plus ".Audio594625.PlaylistManager.", which is the shared prefix of
	 * the ACTION_ and BROADCAST_ constants but not of the EXTRA_ ones.
	 */
	public static String getPrefix() {
		return Audio594625_PlaylistManager.class.getPackage().getName()
				+ ".Audio594625.PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(Audio594625_PlaylistManager.ACTION_LOAD, null,
				context, Audio594625_PlaylistManager.class);
		i.putExtra(Audio594625_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 means a playlist loaded through this intent is never reported as STALE,
		// whatever its timestamp.
		i.putExtra(Audio594625_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return i;
	}

	/**
	 * Reads the persisted status, not the instance field, so it works from components other than
	 * the service. The stored value stays until the next setStatus overwrites it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio594625_PlaylistManager
				.readStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio594625_PlaylistManager
				.readStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio594625_PlaylistManager
				.readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return Audio594625_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio594625_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Uses the same preferences file name as putStatus and returns UNKNOWN when the key is absent.
	 * Stored strings come only from PlaylistStatus.name(), so valueOf can map them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				Audio594625_PlaylistManager.class.getPackage().getName()
						+ ".Audio594625.PlaylistManager", 0);
		if ((prefs != null) && prefs.contains(Audio594625_PlaylistManager.STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					Audio594625_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Holds the last loaded or expanded playlist across service instances. Load and expand write
	 * it before broadcasting, so receivers can call getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Mirrors the last value passed to setStatus. broadcastError reads it for EXTRA_STATUS, so the
	 * status must be set before that call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread and
	 * touch them while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by ACTION_CANCEL and not cleared anywhere shown, so later LOAD or EXPAND requests
	 * handled by the same instance take their cancelled branches.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;

	public Audio594625_PlaylistManager() {
		super("Audio594625_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster must exist before onHandleIntent runs, since every result path sends
		// through it.
		this.broadcaster = LocalBroadcastManager
		.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running loader is marked cancelled unless a save is under way. During SAVING the
		// loader field holds the saving loader, which is left alone.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isPending() || this.loader
		.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((this.expander != null) && (this.expander.isPending() || this.expander
		.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (Audio594625_PlaylistManager.ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);

				String filename = intent
						.getStringExtra(Audio594625_PlaylistManager.EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(
						Audio594625_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// An empty or null filename fails at once. An empty string is still non-null, so
				// it is echoed back in EXTRA_FILENAME.
				if ((filename == null) || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation wins even if a playlist was read. The expander check also picks
					// up an expand cancelled earlier in this instance.
					if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent bIntent = new Intent();
							bIntent.setAction(Audio594625_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);

							Audio594625_PlaylistManager.currentPlaylist = playlist;

							bIntent.putExtra(Audio594625_PlaylistManager.EXTRA_FILENAME, filename);
							bIntent.putExtra(
									Audio594625_PlaylistManager.EXTRA_PLAYLIST_ID,
									playlist.id);

							this.broadcaster.sendBroadcast(bIntent);
						}
					} else {
						// PLAYLIST_NOT_LOADED carries whatever status loadPlaylist left, for
						// example STALE, NOT_FOUND or ERROR_LOADING.
						Intent bIntent = new Intent();
						bIntent.setAction(Audio594625_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);

						bIntent.putExtra(Audio594625_PlaylistManager.EXTRA_STATUS, this.status.name());
						bIntent.putExtra(Audio594625_PlaylistManager.EXTRA_FILENAME,
								filename);

						this.broadcaster.sendBroadcast(bIntent);
					}
				}
			} else if (Audio594625_PlaylistManager.ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the playlist from the last load. If there is none, the branch
				// at the bottom reports ERROR_EXPANDING with no id.
				Playlist rawPlaylist = Audio594625_PlaylistManager.currentPlaylist;
				Playlist expandedPlaylist = null;

				if (rawPlaylist != null) {
					String playlistId = rawPlaylist.id;
					int filesResId = intent.getIntExtra(
							Audio594625_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							Audio594625_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							Audio594625_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							Audio594625_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(
							Audio594625_PlaylistManager.EXTRA_FILENAME);
					boolean saveAfterExpanding = (!"".equals(filename))
					&& intent.getBooleanExtra(
							Audio594625_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrives before expansion starts ends the request early with
					// CANCELLED_EXPANDING.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, rawPlaylist.id);
						return;
					} else if (rawPlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							// The expander starts from the raw playlist's id and title, and its
							// description, image URL, author and link are copied before expand
							// runs.
							this.expander = new Playlist.PlaylistExpander(
									rawPlaylist.id, rawPlaylist.title);
							if (this.expander != null) {
								// Resources.getStringArray throws NotFoundException for an id that
								// is not a string-array resource, including the default 0.
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypeStrings = res.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander playlistExpander = this.expander;
								playlistExpander.description = rawPlaylist.description;
								playlistExpander.imageUrl = rawPlaylist.imageUrl;
								playlistExpander.author = rawPlaylist.author;
								playlistExpander.link = rawPlaylist.link;
								expandedPlaylist = playlistExpander
										.expand(filenames, titles, descriptions,
												trackTypeStrings).build();
							}
						}
					}

					// Cancellation is checked before the result, so a partly built playlist is
					// dropped when the expander was cancelled.
					if ((this.expander != null) && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told about the raw playlist before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(rawPlaylist);

						if (expandedPlaylist != null) {
							Intent bIntent = new Intent();
							bIntent.setAction(Audio594625_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);

							Audio594625_PlaylistManager.currentPlaylist = expandedPlaylist;

							bIntent.putExtra(
									Audio594625_PlaylistManager.EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);

							this.broadcaster.sendBroadcast(bIntent);
						}
						// Saving happens after the EXPANDED broadcast, so receivers see
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (Audio594625_PlaylistManager.ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds. A null playlist or a missing filename ends
				// in ERROR_SAVING.
				Playlist playlist = Audio594625_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(Audio594625_PlaylistManager.EXTRA_FILENAME);

				this.savePlaylist(playlist, filename);
			} else if (Audio594625_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// Handling cancel here runs it on the main thread at once; in onHandleIntent it would
			// wait behind the request being processed.
			if (Audio594625_PlaylistManager.ACTION_CANCEL.equals(action)) {
				this.cancelled = true;

				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (this.expander != null) {
					this.expander.cancel();
				}

				// Stopping leads to onDestroy, which cancels again whatever loader or expander is
				// still pending or running.
				this.stopSelf();
			}
		}

		// The cancel intent is still passed to the superclass and queued, reaching the empty
		// CANCEL branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		// The loader is kept in a field so onStartCommand and onDestroy can mark it cancelled
		// while load runs.
		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {
			try {
				long loadStartTimestamp = System.currentTimeMillis();
				this.loader.load(this, filename);

				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// The age is the request start time minus the file's timestamp. For example, a
					// max age of 86400000 and a timestamp 90000000 ms before the start give a diff
					// of 90000000, which is greater, so the status is STALE and null is returned.
					// A negative diff (timestamp in the future) also counts as stale.
					long diff = loadStartTimestamp - this.loader.timestamp;

					if ((maxAgeMilliSecs > 0L) && ((diff < 0L) || (diff > maxAgeMilliSecs))) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.read(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Sets the field and the persisted value together, so readStatus and broadcastError agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.putStatus(Audio594625_PlaylistManager.STATUS_KEY, status);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(
				Audio594625_PlaylistManager.class.getPackage().getName()
						+ ".Audio594625.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread and returns only after the
				// write.
				editor.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replacing the loader with one that wraps the playlist also means onDestroy sees
			// SAVING and does not cancel it.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader
				.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(filename);
				// Returning here keeps a successful save out of the shared error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached for a null playlist, a null or empty filename, or an IOException during save.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	private void broadcastSaved(String filename) {
		Intent bIntent = new Intent();
		bIntent.setAction(Audio594625_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bIntent.putExtra(Audio594625_PlaylistManager.EXTRA_FILENAME, filename);

		this.broadcaster.sendBroadcast(bIntent);
	}

	/**
	 * EXTRA_FILENAME and EXTRA_PLAYLIST_ID are added only when non-null, so receivers must handle
	 * their absence.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bIntent = new Intent();
		bIntent.setAction(Audio594625_PlaylistManager.BROADCAST_ERROR);
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bIntent.putExtra(Audio594625_PlaylistManager.EXTRA_STATUS, this.status.name());

		if (filename != null) {
			bIntent.putExtra(Audio594625_PlaylistManager.EXTRA_FILENAME,
					filename);
		}

		if (playlistId != null) {
			bIntent.putExtra(Audio594625_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);
		}

		this.broadcaster.sendBroadcast(bIntent);
	}
}
