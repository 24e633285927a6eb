/*
 * Runs playlist load, expand and save requests as an IntentService, one queued intent at a time on
 * its worker thread, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * on the action: LOAD reads a file through Playlist.PlaylistLoader and rejects it when older than
 * a maximum age, EXPAND rebuilds the current playlist from four string-array resources through
 * Playlist.PlaylistExpander and can then save it, and SAVE writes the current playlist to a file.
 * The current playlist lives in a static field. Every status change goes through setStatus, which
 * keeps it in a field and in private SharedPreferences so the static is* helpers can read it from
 * any ContextWrapper. CANCEL is acted on in onStartCommand by flagging the loader and expander,
 * and onHandleIntent checks those flags after the work returns.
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

public class Audio594666_PlaylistManager extends IntentService
{
	/**
	 * Sent through LocalBroadcastManager with CATEGORY_DEFAULT: LOADED carries filename and
	 * playlist ID, EXPANDED the ID, NOT_LOADED status and filename, ERROR the status plus
	 * whichever of filename and ID are known, SAVED the filename.
	 */
	public static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev897117.app1034306.Audio594666.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev897117.app1034306.Audio594666.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev897117.app1034306.Audio594666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ERROR_BROADCAST = "com.mivorio.dev897117.app1034306.Audio594666.PlaylistManager.broadcast.ERROR";
	public static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev897117.app1034306.Audio594666.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String STATUS_EXTRA = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";
	public static final String FILENAME_EXTRA = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";
	public static final String FILES_RES_ID_EXTRA = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PLAYLIST_MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String LOAD_ACTION = "com.mivorio.dev897117.app1034306.Audio594666.PlaylistManager.action.LOAD";
	public static final String EXPAND_ACTION = "com.mivorio.dev897117.app1034306.Audio594666.PlaylistManager.action.EXPAND";
	public static final String CANCEL_ACTION = "com.mivorio.dev897117.app1034306.Audio594666.PlaylistManager.action.CANCEL";
	public static final String SAVE_ACTION = "com.mivorio.dev897117.app1034306.Audio594666.PlaylistManager.action.SAVE";
	public static final String PREFERENCES_NAME = "com.mivorio.dev897117.app1034306.Audio594666.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load and save; volatile, like playlistBuilder, because onStartCommand and
	 * onDestroy cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Set by a CANCEL intent and not cleared anywhere in this class, so later LOAD and EXPAND
	 * intents handled by the same instance take their cancelled branches.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance; set by a successful LOAD or EXPAND and by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio594666_PlaylistManager()
	{
		super("Audio594666_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent lacking the
	 * extra gets the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio594666_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(PLAYLIST_MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the loader is neither cancelled nor failed and the file passes
	 * the age check; otherwise returns null and, unless cancelled, records the reason as the
	 * status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS)
	{
		Playlist pl = null;
		PlaylistStatus loadStatus = null;

		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null)
		{
			try
			{
				long timeNowMS = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// check to see if the loadfile has been cancelled
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					// Example: maxAgeMS 86400000 and a file stamped 90000000 ms before timeNowMS
					// gives STALE; a timestamp after timeNowMS gives a negative age, also STALE;
					// maxAgeMS 0 accepts any age.
					long fileAgeMS = timeNowMS - playlistStore.timestamp;
					if ((maxAgeMS > 0) && ((fileAgeMS < 0) || (fileAgeMS > maxAgeMS)))
					{
						loadStatus = PlaylistStatus.STALE;
					}
					else
					{
						pl = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
				}
				else if (playlistStore.hasFailed())
				{
					loadStatus = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught ahead of IOException, its superclass, so a missing file gets NOT_FOUND
				// instead of ERROR_LOADING.
				loadStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				loadStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Null here means either success (status already FRESH) or that the loader was
			// cancelled, which leaves the status unchanged.
			if (loadStatus != null)
			{
				setStatus(loadStatus);
			}
		}
		return pl;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Matches the start of the action and broadcast names and of PREFERENCES_NAME, but not of the
	 * extra keys, which lack the Audio594666 segment.
	 */
	public static String getPrefix()
	{
		return "com.mivorio.dev897117.app1034306.Audio594666.PlaylistManager.";
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS_KEY))
			{
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * These checks read the stored status, so they work from any ContextWrapper with no service
	 * instance at hand and reflect the last setStatus call.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus lastStatus = readStatus(context);
		return (lastStatus == PlaylistStatus.LOADING) || (lastStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus lastStatus = readStatus(context);
		return (lastStatus == PlaylistStatus.SAVING) || (lastStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus lastStatus = readStatus(context);
		return (lastStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; a pending or running load is marked cancelled
		// instead.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistStore != null)
			{
				if (playlistStore.isPending() || playlistStore.isRunning())
				{
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistBuilder != null)
		{
			if (playlistBuilder.isRunning() || playlistBuilder.isPending())
			{
				playlistBuilder.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// onStartCommand runs on the main thread, so a CANCEL takes effect at once while an
			// earlier intent may still be running on the worker thread.
			if (CANCEL_ACTION.equals(intent.getAction()))
			{
				cancelled = true;
				if (playlistStore != null)
				{
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null)
				{
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}

		// Every intent, CANCEL included, is still queued by the superclass; onHandleIntent ignores
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatusPreference(STATUS_KEY, newStatus);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra(FILENAME_EXTRA, filename);

		broadcastManager.sendBroadcast(loadedIntent);
	}

	private void broadcastError(String filename, String playlistID)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_BROADCAST);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name comes from the field, so callers call setStatus before broadcastError.
		errorIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
		{
			errorIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistID != null)
		{
			errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}

	private void saveStatusPreference(String pref, PlaylistStatus newStatus)
	{
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(pref, newStatus.name());
				// commit writes synchronously, so the stored status is current before the caller
				// goes on to broadcast.
				ed.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, a null or empty filename, or an IOException from save all end in
		// ERROR_SAVING and an error broadcast with the filename and no ID.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Storing the new loader in playlistStore while status is SAVING keeps onDestroy from
			// cancelling it.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null)
			{
				try
				{
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action))
			{
				// LOADING is stored before validation so isLoadingOrExpanding reports true during
				// the load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Without the extra the limit is 86400000 ms, one day.
				final long maxAgeMS = intent.getLongExtra(PLAYLIST_MAX_AGE_MILLISECS_EXTRA, 86400000L);
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist tempPlaylist = loadPlaylist(filename, maxAgeMS);
				// Checked after loading: a loader cancelled by then is treated as
				// cancelled.
				if (cancelled || ((playlistStore != null) && playlistStore.isCancelled())
						|| ((playlistBuilder != null) && playlistBuilder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (tempPlaylist != null)
				{
					if (tempPlaylist != null)
					{
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only after a successful load; a stale,
						// missing or failed file leaves the previous one in place.
						currentPlaylist = tempPlaylist;
						loadedIntent.putExtra(FILENAME_EXTRA, filename);
						loadedIntent.putExtra(PLAYLIST_ID_EXTRA, currentPlaylist.id);

						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else
				{
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is the one left by loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
					notLoadedIntent.putExtra(FILENAME_EXTRA, filename);

					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
			else if (EXPAND_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = Audio594666_PlaylistManager.getCurrentPlaylist();
				String currentPlaylistName = null;
				if (currentPlaylist != null)
				{
					currentPlaylistName = currentPlaylist.id;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Callers must supply all four array resource IDs; the default 0 names no
				// resource.
				final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				final int descsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Saving needs the flag and a non-empty filename; a null filename passes this test
				// and savePlaylist then reports ERROR_SAVING.
				final boolean isSave = !"".equals(filename)
						&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

				Playlist tempPlaylist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else if (currentPlaylist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// Stored in the field before use so a CANCEL or onDestroy arriving
						// mid-build can cancel it.
						playlistBuilder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (playlistBuilder != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descs = resources.getStringArray(descsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// carry the current playlist's contents over into the expander
							Playlist.PlaylistExpander builder = playlistBuilder;
							builder.description = currentPlaylist.description;
							builder.imageUrl = currentPlaylist.imageUrl;
							builder.author = currentPlaylist.author;
							builder.link = currentPlaylist.link;
							tempPlaylist = builder.expand(files, titles, descs, trackTypes).build();
						}
					}
				}
				if ((playlistBuilder != null) && playlistBuilder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistName);
					return;
				}
				else if (tempPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion, since the
					// local currentPlaylist still holds it; the static field is replaced just
					// below.
					AudioService.onPlaylistExpanded(currentPlaylist);
					if (tempPlaylist != null)
					{
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio594666_PlaylistManager.currentPlaylist = tempPlaylist;
						expandedIntent.putExtra(PLAYLIST_ID_EXTRA, tempPlaylist.id);

						broadcastManager.sendBroadcast(expandedIntent);
					}
					// The save runs after the EXPANDED broadcast, moving the status on from
					// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					if (isSave)
					{
						savePlaylist(tempPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistName);
				}
			}
			else if (SAVE_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				Playlist playlist = Audio594666_PlaylistManager.getCurrentPlaylist();
				savePlaylist(playlist, filename);

			}
			else if (CANCEL_ACTION.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
}
