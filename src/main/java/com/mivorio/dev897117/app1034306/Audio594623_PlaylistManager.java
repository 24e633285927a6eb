/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action: loading goes through loadPlaylist, expansion builds a new playlist from four resource
 * string arrays with Playlist.PlaylistExpander, and saving goes through savePlaylist. Each status
 * change passes through setStatus, which keeps it in a volatile field and commits it to a private
 * SharedPreferences file, so the static readStatus helpers can query it without a service
 * instance. The loaded or expanded playlist is held in a static field shared by all instances. A
 * cancel intent is acted on in onStartCommand, before it reaches the worker queue.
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

public class Audio594623_PlaylistManager extends IntentService {
    // Intent actions handled by this service
    public static final String ACTION_PLAYLIST_LOAD   = "" +
            "com.mivorio.dev897117.app1034306.Audio594623.PlaylistManager.action.LOAD";
    public static final String ACTION_PLAYLIST_EXPAND = "" +
			"com.mivorio.dev897117.app1034306.Audio594623.PlaylistManager.action.EXPAND";
    public static final String ACTION_PLAYLIST_SAVE   = "" +
            "com.mivorio.dev897117.app1034306.Audio594623.PlaylistManager.action.SAVE";
    public static final String ACTION_PLAYLIST_CANCEL = "" +
            "com.mivorio.dev897117.app1034306.Audio594623.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME                   = "" +
            "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID                = "" +
            "com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING       = "" +
            "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS                     = "" +
            "com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS          = "" +
            "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID               = "" + 
                    "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID              = "" + 
                    "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID        = "" + 
                    "com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID         = "" +
					"com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String BROADCAST_PLAYLIST_LOADED        = "" +
			"com.mivorio.dev897117.app1034306.Audio594623.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED    = "" +
			"com.mivorio.dev897117.app1034306.Audio594623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED      = "" +
			"com.mivorio.dev897117.app1034306.Audio594623.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED         = "" +
			"com.mivorio.dev897117.app1034306.Audio594623.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR                  = "" +
			"com.mivorio.dev897117.app1034306.Audio594623.PlaylistManager.broadcast.ERROR";


    /**
     * Static, so it outlives each service instance; set by a successful, uncancelled load or
     * expand and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;
	/**
	 * Holds the last value given to setStatus; volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent; a load result or an expand request that sees it is reported as
	 * cancelled instead.
	 */
	private volatile boolean cancelled;
    /**
     * Replaced by each load and each save; onStartCommand and onDestroy mark it CANCELLED from the
     * main thread to stop a load in progress.
     */
    private volatile Playlist.PlaylistLoader    loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;

    /**
     * Sets a max age of 0, which loadPlaylist treats as no age limit, so the file is read however
     * old its timestamp is.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, ctx, Audio594623_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the value setStatus committed under the key STATUS, or UNKNOWN when none is stored
     * yet; valueOf throws if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev897117.app1034306.Audio594623.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs !=null && prefs.contains("STATUS")) {
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	public Audio594623_PlaylistManager() {
		super("Audio594623_PlaylistManager");
	}

	@Override
    public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect while an earlier
	 * request is still running on the worker thread; the cancel intent is still passed on to the
	 * queue, where onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAYLIST_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    public void onDestroy() {
        // A load still running or pending is cancelled on shutdown, except while saving, because
        // savePlaylist reuses the loader field for the save.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            Intent bcastIntent;
			final String action = intent.getAction();
            if (ACTION_PLAYLIST_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (86400000 ms) when the extra is absent; createLoadIntent
                // always sets 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
					// A cancel from any source (the flag, the loader or the expander) overrides
					// the load result, even a successful one, and is reported as
					// CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // A null result covers stale, missing and failed files; the status
                        // loadPlaylist set, such as STALE or NOT_FOUND, goes out with the
                        // broadcast so receivers can tell these apart.
                        if (playlist == null) {
                            bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcastIntent.putExtra(EXTRA_STATUS, status.name());
                            bcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcaster.sendBroadcast(bcastIntent);
                        } else {
							//noinspection ConstantConditions
							if (playlist != null) {
								bcastIntent = new Intent();
								bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Only a successful, uncancelled load replaces the shared
								// playlist.
								currentPlaylist = playlist;
								bcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
								bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(bcastIntent);
							}
                        }
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
                }
            }
			else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist rootPlaylist;
				final String playlistId;
				Playlist expandedPlaylist = null;
				final int filesResId, titlesResId, descriptionsResId, typesResId;
				final String filename;
				boolean saveAfterExpanding;
				final Resources resources;
				
				// Expansion works on whatever playlist the last load or expand left in the shared
				// field; with none, it reports ERROR_EXPANDING with neither filename nor id.
				rootPlaylist = Audio594623_PlaylistManager.getCurrentPlaylist();
				if (rootPlaylist != null) {
					playlistId = rootPlaylist.id;
					// A missing extra reads as 0, which is not a valid resource id for the
					// getStringArray calls below.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the flag and a filename other than the empty
					// string; a null filename still passes here and is then rejected by
					// savePlaylist with ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (!cancelled) {
						if (rootPlaylist != null) {
							// load the list of item details
							resources = getResources();
							if (resources != null) {
								// Stored in the field so that a cancel intent arriving during
								// expand() can reach it through expander.cancel().
								expander = new Playlist.PlaylistExpander(rootPlaylist.id, rootPlaylist.title);
								if (expander != null) {
									// copy existing (unexpanded) items from the current playlist to the expander
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(typesResId);
									expander.description = rootPlaylist.description;
									expander.imageUrl = rootPlaylist.imageUrl;
									expander.author = rootPlaylist.author;
									expander.link = rootPlaylist.link;
									// The root playlist's descriptive fields are copied to the
									// expander first, so the built playlist keeps them along with
									// the expanded items.
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rootPlaylist.id);
						return;
					}
					
					// Checked after expand returns, so a cancel during expansion discards the
					// built playlist and reports CANCELLED_EXPANDING with the root playlist id.
					if (expander != null && expander.isCancelled()) {		// playlist expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the root playlist, the one expanded from,
							// before the shared field is switched to the expanded one.
							AudioService.onPlaylistExpanded(rootPlaylist);
							//noinspection ConstantConditions
							if (expandedPlaylist != null) {
								bcastIntent = new Intent();
								bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(bcastIntent);
							}
							// The save runs on the same worker thread right after the EXPANDED
							// broadcast, so the status moves on to SAVING and then to SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename); // setStatus inside savePlaylist()
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            }
			else if (ACTION_PLAYLIST_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared field holds at this moment; a null playlist or
				// filename ends in ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                // canceling is done by onStartCommand()
			}
		}
	}

	/**
	 * Returns the read playlist only when the load succeeds and the file is fresh enough; every
	 * other path returns null, with the status telling why, except a cancelled load, which sets no
	 * status here and is reported by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist ret = null;
		if (loader != null) {
			try {
				final long now;
				long lastModified;
				long age = 0;
				// Taken before the load, so the time spent loading does not count toward the
				// file's age.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) return null;		// load was cancelled
				if (loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return null; }		// load failed
				lastModified = loader.timestamp;
				age = now - lastModified;
				// Any age is accepted when maxAgeMillis is 0 or less; otherwise the timestamp must
				// not be in the future and must be at most maxAgeMillis old, e.g. with the one-day
				// default a file stamped 25 hours ago gives age 90000000 > 86400000 and is STALE.
				if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
					ret = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(ret);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	/**
	 * Every status change goes through here so the field and the stored copy stay in step for
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
        storeStatus("STATUS", newStatus);
	}

	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev897117.app1034306.Audio594623.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes to storage before returning, which blocks only the worker thread,
				// since the callers of setStatus run in onHandleIntent.
				editor.commit();
			}
		}
	}

	/**
	 * The playlist is wrapped in a new loader that also becomes the loader field, which is why
	 * onDestroy leaves the loader alone while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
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
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Carries the current status so receivers can tell which step failed and why; filename and id
	 * are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        broadcaster.sendBroadcast(bcastIntent);
	}

	private void broadcastSaved(String filename) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(bcastIntent);
	}

    /**
     * Common prefix of the action and broadcast names, and the preferences file name with a
     * trailing dot.
     */
    public static String getPrefix() {
        return "com.mivorio.dev897117.app1034306.Audio594623.PlaylistManager.";
    }
}
