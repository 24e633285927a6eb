/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so the static query methods can read progress
 * without a service instance. Expand and save both work on the playlist held in the static
 * current-playlist field, which a successful load or expand, or setCurrentPlaylist, fills. Cancel
 * intents are acted on in onStartCommand, so they can interrupt a request that is still being
 * handled.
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

public class Audio594677_PlaylistManager extends IntentService {

	private static final String PRE_STATUS = "STATUS";

	private static final String SHARED_PREF_KEY = "com.mivorio.dev897117.app1034306.Audio594677.PlaylistManager";

	private static final String ACTION_LOAD = "com.mivorio.dev897117.app1034306.Audio594677.PlaylistManager.action.LOAD";

	private static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev897117.app1034306.Audio594677.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; used as the max age when a load intent carries
	 * no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000l * 60l * 60l * 24l;

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1034306.Audio594677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String EXTRA_STATUS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";

	private static final String ACTION_EXPAND = "com.mivorio.dev897117.app1034306.Audio594677.PlaylistManager.action.EXPAND";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1034306.Audio594677.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";

	private static final String ACTION_SAVE = "com.mivorio.dev897117.app1034306.Audio594677.PlaylistManager.action.SAVE";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_CANCEL = "com.mivorio.dev897117.app1034306.Audio594677.PlaylistManager.action.CANCEL";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy cancel it
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * In-memory copy of the last status; setStatus keeps it in step with the persisted preference
	 * value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set only by a cancel intent; load and expand check it before reporting success.
	 */
	private volatile boolean cancelled;

	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev897117.app1034306.Audio594677.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = "com.mivorio.dev897117.app1034306.Audio594677.PlaylistManager.broadcast.ERROR";

	public Audio594677_PlaylistManager() {
		super("Audio594677_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context,
			final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio594677_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the staleness check, so loads started through
		// this helper accept a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the read is cancelled, fails, is too old, is missing or throws. A
	 * cancelled read leaves the status unchanged, which is LOADING when called from
	 * onHandleIntent.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// now is taken before loading, so age counts from the request: with max age
				// 86,400,000 and a timestamp 90,000,000 ms earlier, diff 90,000,000 exceeds it,
				// giving STALE and a null result.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if ((!this.loader.isCancelled())
						&& (!this.loader.hasFailed())) {
					final long diff = now - this.loader.timestamp;
					// A timestamp later than now (diff < 0) is treated as stale too.
					if ((maxAgeMillis > 0)
							&& ((diff < 0)
									|| (diff > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = this.loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified only after a fresh read, never for a stale or
						// failed one.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads what setStatus persisted; UNKNOWN when nothing has been stored yet, so the static is*
	 * checks work before any request has run.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains(PRE_STATUS))) {
			final String tempName = preferences.getString(PRE_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(tempName);
		}
		return result;
	}

	public static String getPrefix() {
		return "com.mivorio.dev897117.app1034306.Audio594677.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean done = false;
		// A null playlist, a null or empty filename or an IOException all end in ERROR_SAVING plus
		// an error broadcast carrying the filename.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy and a cancel intent act on this saving
			// loader.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					done = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!done) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(final PlaylistStatus value) {
		this.status = value;
		saveStatusPref(PRE_STATUS, value);
	}

	private void broadcastSaved(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatusPref(final String prefKey,
			final PlaylistStatus playlistStatus) {
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREF_KEY,
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(prefKey, playlistStatus.name());
				// commit writes synchronously, so the new status is stored before the following
				// broadcast and readStatus in another component sees it.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell which step failed or was cancelled.
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		boolean result = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		boolean result = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left to finish; otherwise a pending or running loader or
		// expander is cancelled as the service goes away.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if ((this.loader.isPending())
						|| (this.loader.isRunning())) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if ((this.expander.isPending())
					|| (this.expander.isRunning())) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sends 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over the result: a playlist that did load is still
					// discarded and reported as CANCELLED_LOADING if the flag or either worker was
					// cancelled meanwhile.
					boolean cancel = (this.cancelled)
							|| ((this.loader != null) && (this.loader.isCancelled()))
							|| ((this.expander != null) && (this.expander.isCancelled()));
					if (cancel) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, this.status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcast);
					} else if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting so receivers calling getCurrentPlaylist already
						// see the new playlist.
						setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Without a current playlist the expand fails at once with ERROR_EXPANDING and no
				// playlist id.
				final Playlist source = getCurrentPlaylist();
				if (source != null) {
					final String sourceId = source.id;
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrsId = intent.getIntExtra(	EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesId = intent.getIntExtra(	EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces saving off; a null filename still honours the flag,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(	EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlist = null;
					// Checked before any resources are read; returns early with the source id in
					// the error broadcast.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander is seeded with the source's id, title, description,
							// image URL, author and link, then builds the result from the four
							// string-array resources named by the intent extras.
							this.expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (this.expander != null) {
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descrs = resources.getStringArray(descrsId);
								final String[] types = resources.getStringArray(typesId);
								this.expander.description = source.description;
								this.expander.imageUrl = source.imageUrl;
								this.expander.author = source.author;
								this.expander.link = source.link;
								playlist = this.expander.expand(files, titles, descrs, types).build();
							}
						}
					}
					boolean cancel = (this.expander != null) && (this.expander.isCancelled());
					if (cancel) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist; the expanded one becomes
						// current just below.
						AudioService.onPlaylistExpanded(source);
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcast);
						// Saving follows the EXPANDED broadcast, so receivers see that first and
						// then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set again inside savePlaylist, which turns it into ERROR_SAVING when no current
				// playlist exists or the filename is empty.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else {
				// Cancel intents are still queued by super.onStartCommand and arrive here after
				// earlier work, with nothing left to do.
				if (ACTION_CANCEL.equals(action)) {
					// cancelling is handled in onStartCommand
				}
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Asks the service to stop; onDestroy then repeats the cancellation for any worker
				// still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
