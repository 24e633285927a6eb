/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in two places:
 * the volatile status field, and private shared preferences. Other components can therefore poll
 * the status through readStatus and the isX helpers. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which EXPAND and SAVE use as their input, so a LOAD or
 * setCurrentPlaylist must come first. A CANCEL intent is acted on in onStartCommand on the main
 * thread, where it flags the loader or expander that onHandleIntent may still be running.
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

public class Audio594618_PlaylistManager extends IntentService
{
	/**
	 * PACKAGE_PREFIX and PLAYLIST_MANAGER_PREFIX together form the start of every action and
	 * broadcast name below, and getPrefix returns that combined value.
	 */
	public static final String PACKAGE_PREFIX = "com.mivorio.dev897117.app1034306.";
	public static final String PLAYLIST_MANAGER_PREFIX = "Audio594618.PlaylistManager.";

	/**
	 * Name of the private preferences file that holds the status under STORED_STATUS_KEY;
	 * readStatus and putStatus must both use it.
	 */
	private static final String PREFS_NAME = PACKAGE_PREFIX + "Audio594618.PlaylistManager";
	/**
	 * Carries a maximum cache age in milliseconds. Any value of 0 or less turns off the staleness
	 * check in loadPlaylist, and createLoadIntent always sends 0.
	 */
	private static final String USE_CACHE_EXTRA = PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Also used as the target file name for SAVE and for saving after EXPAND, and it is echoed
	 * back in broadcasts.
	 */
	private static final String LOAD_FILENAME_EXTRA = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
	/**
	 * The four resource ids name string arrays that are read as parallel paths, titles,
	 * descriptions and track types when a playlist is expanded.
	 */
	private static final String EXPAND_FILES_RES_ID_EXTRA = PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	private static final String EXPAND_TITLES_RES_ID_EXTRA = PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXPAND_DESCRIPTIONS_RES_ID_EXTRA = PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXPAND_TRACK_TYPES_RES_ID_EXTRA = PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_EXTRA = PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String STORED_STATUS_KEY = "STATUS";
    public static final String STATUS_EXTRA = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";
	public static final String PLAYLIST_ID_EXTRA = PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

	public static final String BCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BCAST_ERROR = PACKAGE_PREFIX + PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR";

	public static final String ACTION_LOAD = PACKAGE_PREFIX + PLAYLIST_MANAGER_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE_PREFIX + PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE_PREFIX + PLAYLIST_MANAGER_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE_PREFIX + PLAYLIST_MANAGER_PREFIX + "action.CANCEL";

	/**
	 * Static, so it outlives a single service instance and can be shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist. Both success broadcasts assign it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These are volatile because onStartCommand and onDestroy write them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio594618_PlaylistManager()
	{
		super("Audio594618_PlaylistManager");
	}

	public static String getPrefix()
	{
		return PACKAGE_PREFIX + PLAYLIST_MANAGER_PREFIX;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Because the stored text goes through
	 * valueOf, a name that matches no PlaylistStatus constant throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STORED_STATUS_KEY))
		{
			status = PlaylistStatus.valueOf(prefs.getString(STORED_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Each of these helpers rereads the preferences, so the result reflects the last committed
	 * setStatus, even one made by another service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Because the max cache age is 0, loadPlaylist reads any cached file whatever its timestamp
	 * and never reports STALE for this request.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Audio594618_PlaylistManager.class);
		i.putExtra(LOAD_FILENAME_EXTRA, fileName);
		i.putExtra(USE_CACHE_EXTRA, 0L);
		return i;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
        // Every broadcast helper needs this, so it must be set before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy()
	{
		// During SAVING the loader is the one savePlaylist created to write the file, so it is not
		// marked cancelled. In any other state, a pending or running loader is.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			// CANCEL is handled here rather than in onHandleIntent because the worker queue runs
			// requests one after another, so a queued cancel would only run after the current load
			// or expand had finished.
			if (ACTION_CANCEL.equals(action))
			{
				// Nothing in this class resets the flag, so it stays set for the remainder of this
				// instance's lifetime.
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The intent is still queued for onHandleIntent, where a CANCEL action matches no branch
		// and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			Playlist playlist;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(LOAD_FILENAME_EXTRA);
				// defaults to one day
				long maxCacheAge = intent.getLongExtra(USE_CACHE_EXTRA, 86400000L);

                // A null or empty name is rejected before any loader is created, and the error
                // broadcast then carries no file name.
                if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);

					return;
				}

				playlist = loadPlaylist(fileName, maxCacheAge);

				// This is checked after load returns because onStartCommand may have flagged the
				// loader part-way through. A cancelled request is reported as an error even when a
				// playlist was read.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);

					return;
				}

				if (playlist != null)
				{
					// This also makes the playlist current, so a later EXPAND or SAVE works on it.
					broadcastPlaylistLoaded(fileName, playlist);
				}
				else
				{
                    // This holds the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    // It is ERROR_LOADING when open reported a failure without throwing.
                    PlaylistStatus pms = this.status;

                    // Every null result is sent as NOT_LOADED rather than BCAST_ERROR, with the
                    // status name attached so receivers can tell the cases apart.
                    Intent i = new Intent();
					i.setAction(BCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(STATUS_EXTRA, pms.name());
					i.putExtra(LOAD_FILENAME_EXTRA, fileName);

                    broadcastManager.sendBroadcast(i);
                }
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expands the current playlist using the four string-array resources named in the
				// extras.
				setStatus(PlaylistStatus.EXPANDING);
				playlist = currentPlaylist;
				boolean saveAfterExpanding;

                if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return;
				}

				// The id is captured before expansion so that the error broadcasts below can still
				// name the playlist.
				String playlistId = playlist.id;

				// A missing extra gives resource id 0, and getStringArray throws
				// Resources.NotFoundException for that id.
				int filesResId = intent.getIntExtra(EXPAND_FILES_RES_ID_EXTRA, 0);
				int titlesResId = intent.getIntExtra(EXPAND_TITLES_RES_ID_EXTRA, 0);
				int descsResId = intent.getIntExtra(EXPAND_DESCRIPTIONS_RES_ID_EXTRA, 0);
				int typesResId = intent.getIntExtra(EXPAND_TRACK_TYPES_RES_ID_EXTRA, 0);
				String filenameSave = intent.getStringExtra(LOAD_FILENAME_EXTRA);
				// A null name passes this test because !"".equals(null) is true. savePlaylist then
				// rejects it and ends with ERROR_SAVING.
				saveAfterExpanding = intent.getBooleanExtra(SAVE_EXTRA, false)
					&& !"".equals(filenameSave);

				Playlist expanded;

				// a cancel that arrived before expanding skips the expansion and ends the request here
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expanded = null;
					return;
				}
				else
				{
					expanded = expandPlaylist(playlist, filesResId, titlesResId, descsResId, typesResId);
				}

                // The expander may have been cancelled from onStartCommand or onDestroy while
                // expand was running.
                if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

					return;
				}

				if (expanded != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist, while the broadcast, which also
					// makes the result current, carries the expanded one.
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(expanded);

					if (saveAfterExpanding)
					{
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and finally to SAVED or ERROR_SAVING.
						savePlaylist(expanded, filenameSave);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVING is set before any check, so a null current playlist or file name still
				// moves through SAVING before ending at ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				String filenameSave = intent.getStringExtra(LOAD_FILENAME_EXTRA);
				savePlaylist(playlist, filenameSave);
			}
		}
	}

    /**
     * Builds a new playlist from four parallel string arrays and copies description, image URL,
     * author and link from the source. The expander is stored in the field before expand runs, so
     * CANCEL and onDestroy can reach it. Returns null when either the source or the resources are
     * null.
     */
    private Playlist expandPlaylist(Playlist source, int filesResId, int titlesResId, int descsResId, int typesResId)
	{
		Resources r;
		Playlist playlist = null;

		if (source == null || (r = getResources()) == null)
		{
			return null;
		}

		expander = new Playlist.PlaylistExpander(source.id, source.title);

		if (expander != null)
		{
			String[] paths = r.getStringArray(filesResId);
			String[] titles = r.getStringArray(titlesResId);
			String[] descs = r.getStringArray(descsResId);
			String[] types = r.getStringArray(typesResId);
			expander.description = source.description;
			expander.imageUrl = source.imageUrl;
			expander.author = source.author;
			expander.link = source.link;
			playlist = expander.expand(paths, titles, descs, types).build();
		}

		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader, kept in the loader field, and writes it to fileName. Any
	 * path that does not reach SAVED ends with ERROR_SAVING and an error broadcast carrying
	 * fileName: a null playlist, a null or empty name, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);

					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Opens fileName in a fresh loader and returns a playlist only when the file loaded and is
	 * fresh enough. Otherwise it returns null, leaving the status as STALE, NOT_FOUND or
	 * ERROR_LOADING, or leaving LOADING when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String fileName, long maxCacheAge)
	{
		Playlist playlist = null;
		PlaylistStatus cachedPlaylistStatus;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// The time is taken before load, so time spent loading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);

				if (!(loader.isCancelled() || loader.hasFailed()))
				{
					long playlistAge = now - loader.timestamp;
					// Example: with maxCacheAge 86400000 and a timestamp two days old, the age is
					// 172800000, which gives STALE. A timestamp in the future gives a negative
					// age, which is also STALE. With maxCacheAge 0 the file is always read.
					if (maxCacheAge > 0 && (playlistAge < 0L || playlistAge > maxCacheAge))
					{
						cachedPlaylistStatus = PlaylistStatus.STALE;
						setStatus(cachedPlaylistStatus);
					}
					else
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				cachedPlaylistStatus = PlaylistStatus.NOT_FOUND;
				setStatus(cachedPlaylistStatus);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				cachedPlaylistStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(cachedPlaylistStatus);
			}
		}

		return playlist;
	}

	/**
	 * The field and the preferences are updated together. Since commit writes synchronously,
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(STORED_STATUS_KEY, status);
	}

	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(String fileName, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent i = new Intent();
			i.setAction(BCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is assigned before sending, so receivers that call
			// getCurrentPlaylist see the new playlist.
			currentPlaylist = playlist;
			i.putExtra(LOAD_FILENAME_EXTRA, fileName);
			i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent i = new Intent();
			i.setAction(BCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		Intent i = new Intent();
		i.setAction(BCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(LOAD_FILENAME_EXTRA, fileName);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The broadcast carries the current status field, so callers set the status before calling
	 * this. fileName and playlistId are only attached when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(STATUS_EXTRA, status.name());

        if (fileName != null)
		{
			i.putExtra(LOAD_FILENAME_EXTRA, fileName);
		}

		if (playlistId != null)
		{
			i.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}

		broadcastManager.sendBroadcast(i);
	}
}
