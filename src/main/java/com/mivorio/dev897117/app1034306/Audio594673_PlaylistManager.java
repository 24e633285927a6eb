/*
 * An IntentService that, on its worker thread, loads a saved playlist from a file, builds an
 * expanded playlist from four string-array resources, or saves the current playlist, and reports
 * each outcome as a local broadcast. Each step records a PlaylistStatus both in the volatile field
 * and in private SharedPreferences, so other components can check progress through the static
 * readStatus helpers without binding. The last loaded or expanded playlist lives in a static field
 * shared across instances, and EXPAND and SAVE work on it, so a LOAD or setCurrentPlaylist must
 * come first. Cancellation arrives through onStartCommand on the main thread and reaches
 * onHandleIntent through volatile flags.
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

/**
 * This service expands and loads playlists in the background.
 *
 */
public class Audio594673_PlaylistManager extends IntentService 
{
	/**
	 * Each action and broadcast name is the shared prefix plus a suffix, so senders and receivers
	 * must build names through getPrefix().
	 */
	public static final String LOAD_ACTION = getPrefix() + "action.LOAD";
	public static final String EXPAND_ACTION = getPrefix() + "action.EXPAND";
	public static final String SAVE_ACTION = getPrefix() + "action.SAVE";
	public static final String CANCEL_ACTION = getPrefix() + "action.CANCEL";
	
	/**
	 * All of these are sent only through LocalBroadcastManager, so receivers must register there
	 * and not on the context.
	 */
	public static final String LOADED_ACTION = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String NOT_LOADED_ACTION = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String SAVED_ACTION = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String EXPANDED_ACTION = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ERROR_ACTION = getPrefix() + "broadcast.ERROR";
	
	/**
	 * Private preferences file in which setStatus persists the status under STATUS_KEY; readStatus
	 * reads the same file.
	 */
	private static final String PREFERENCES = "com.mivorio.dev897117.app1034306.Audio594673.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Extra keys are fixed strings and are not built from getPrefix().
	 */
	public static final String FILENAME_EXTRA = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";
	public static final String FILES_RES_ID_EXTRA = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_PLAYLIST_EXTRA = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Value is in milliseconds; zero or negative accepts a playlist of any age.
	 */
	public static final String MAX_AGE_EXTRA = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String STATUS_EXTRA = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	// Prevent any race conditions
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist outlives this service instance and is shared with setCurrentPlaylist
	 * and getCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio594673_PlaylistManager() 
	{
		super("Audio594673_PlaylistManager");
	}
	
	/**
	 * Builds an explicit intent for this service with a max age of 0, so loadPlaylist accepts the
	 * saved playlist whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio594673_PlaylistManager.LOAD_ACTION, null, context, Audio594673_PlaylistManager.class);
		intent.putExtra(Audio594673_PlaylistManager.FILENAME_EXTRA, filename);			
		intent.putExtra(Audio594673_PlaylistManager.MAX_AGE_EXTRA, 0l);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and its age fits
	 * maxAge, and then also tells AudioService. Otherwise it returns null, with status STALE,
	 * NOT_FOUND or ERROR_LOADING, or with the caller's status left unchanged when the loader was
	 * cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		store = new Playlist.PlaylistLoader();
				
		if(store != null)
		{	
			try 
			{
				long time = System.currentTimeMillis();
				store.load(this, filename);				
				
				// A loader cancelled returns null without a new status, so the status set by
				// the caller stays; a failed one sets ERROR_LOADING.
				if(!store.isCancelled() && !store.hasFailed())
				{
					Playlist playlist = null;

					// The clock is read before load, so load time counts toward the age. Example:
					// a timestamp 1,000 ms before time with maxAge 86,400,000 gives age 1,000 and
					// passes, while a timestamp after time gives a negative age and is STALE
					// unless maxAge <= 0.
					long age = time - store.timestamp;
					
					// A non-positive maximum age accepts a playlist of any age
					if(maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						playlist = store.read(this);
						
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
						
						return playlist;
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				else if (store.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) 
			{			
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} 
			catch (IOException ex)
			{				
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}			
		}
		
		return null;
	}
	
	/**
	 * Returns UNKNOWN when nothing was stored. Because the status is persisted, a value written
	 * before the process ended is still returned later, and valueOf throws
	 * IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		
		if(prefs != null && prefs.contains(STATUS_KEY))
		{
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));			
		}		
		
		return status;
	}
	
	public static String getPrefix()
	{
		return "com.mivorio.dev897117.app1034306.Audio594673.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

	private void savePlaylist(Playlist playlist, String filename) 
	{
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING plus an error broadcast, as an IOException does.
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
		
			store = new Playlist.PlaylistLoader(playlist);
		
			if(store == null) return;
			
			try 
			{
				store.save(this, filename);
				
				// SAVED is set only after save returns without throwing.
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);				
				return;
			} 
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);				
	}		

	/**
	 * Keeps the field, which broadcastError and onDestroy read, in step with the persisted value
	 * that readStatus returns.
	 */
	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction(SAVED_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(FILENAME_EXTRA, filename);		
		
		broadcastManager.sendBroadcast(i);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{		
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE); 
		
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit(); 
	
			if(editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next step runs.
				editor.commit();
			}
		}
	}	

	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(ERROR_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status field, so callers set the status before calling this.
		i.putExtra(STATUS_EXTRA, status.name());
		
		if(filename != null)
			i.putExtra(FILENAME_EXTRA, filename);
		
		if(playlistId != null)
			i.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() { return loadedPlaylist; }

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		// onCreate runs before any onHandleIntent, so every broadcast helper can rely on this
		// being set.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}			

	@Override
	public void onDestroy() 
	{	
		// A loader in use for saving is left alone so that a save is not marked cancelled; a
		// pending or running load is flagged CANCELLED.
		if(status != PlaylistStatus.SAVING && (store != null && (store.isPending() || store.isRunning())))
		{
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent i) 
	{		
		if(i != null)
		{
			String action = i.getAction();
		
			if(LOAD_ACTION.equals(action))
			{				
				setStatus(PlaylistStatus.LOADING);
				
				String filename = i.getStringExtra(FILENAME_EXTRA);
				// When the extra is absent, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms,
				// one day; createLoadIntent always supplies 0.
				long maxAge = i.getLongExtra(MAX_AGE_EXTRA, 24 * 60 * 60 * 1000);
				
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Any cancellation, whether from the CANCEL flag or a loader or expander flagged
				// by onStartCommand or onDestroy, overrides the result, even a successfully loaded
				// playlist.
				if(cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if(playlist != null)
				{
					if(playlist != null)
					{
						Intent intent = new Intent();
						intent.setAction(LOADED_ACTION);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// EXPAND and SAVE later operate on this playlist.
						loadedPlaylist = playlist;
						
						intent.putExtra(FILENAME_EXTRA, filename);
						intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						
						// If an activity is active and waiting for messages inform it
						broadcastManager.sendBroadcast(intent);
					}
				}
				else
				{									
					Intent intent = new Intent();
					intent.setAction(NOT_LOADED_ACTION);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status so receivers can tell a stale file (STALE) from a missing
					// (NOT_FOUND) or unreadable (ERROR_LOADING) one.
					intent.putExtra(STATUS_EXTRA, status.name());
					intent.putExtra(FILENAME_EXTRA, filename);
					
					broadcastManager.sendBroadcast(intent);
				}
			}
			else if(EXPAND_ACTION.equals(action))
			{				
				setStatus(PlaylistStatus.EXPANDING);
				
				String playlistId = null;
				boolean saveAfterExpanding = false;
				
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				
				// Expansion copies the id, title and metadata of the current playlist; without one
				// it fails with ERROR_EXPANDING and no ids.
				Playlist source = loadedPlaylist;
				
				if(source != null)
				{
					playlistId = source.id;
					
					// All four ids must be supplied: 0 is never a valid resource id, so
					// getStringArray throws Resources.NotFoundException for a missing extra.
					filesResId = i.getIntExtra(FILES_RES_ID_EXTRA, 0);
					titlesResId = i.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					descriptionsResId = i.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					trackTypesResId = i.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					
					String filename = i.getStringExtra(FILENAME_EXTRA);
					
					// Only a non-empty filename enables saving; a null filename passes this check,
					// and savePlaylist then reports ERROR_SAVING.
					if(!"".equals(filename))
					{
						saveAfterExpanding = i.getBooleanExtra(SAVE_PLAYLIST_EXTRA, false);
					}
				}
				else
				{					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
					return;
				}
				
				Playlist playlist = null;
				
				// Checked before expanding so a cancel received while loading or waiting skips the
				// work.
				if(cancelled)
				{					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, source.id);
					return;
				}
				else if(source != null)
				{						
					Resources resources = getResources();
					
					if(resources != null)
					{														
						expander = new Playlist.PlaylistExpander(source.id, source.title);
						
						if(expander != null)
						{					
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							expander.description = source.description;
							expander.imageUrl = source.imageUrl;
							expander.author = source.author;
							expander.link = source.link;
							
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked again after expand, since a cancel can arrive while it runs, and a
				// cancelled expansion is reported even if a playlist was built.
				if(this.expander != null && this.expander.isCancelled())
				{									
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, playlistId);
					return;
				}
				
				if(playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist, while the broadcast and
                    // loadedPlaylist use the expanded one.
                    AudioService.onPlaylistExpanded(source);
					
					if(playlist != null)
					{
						Intent intent = new Intent();
						intent.setAction(EXPANDED_ACTION);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						
						loadedPlaylist = playlist;
						
						intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						broadcastManager.sendBroadcast(intent);
					}
					
					// Status then moves from EXPANDED to SAVING and ends as SAVED or ERROR_SAVING.
					if(saveAfterExpanding)
					{
						String filename = i.getStringExtra(FILENAME_EXTRA);
						savePlaylist(playlist, filename);
					}
				}
				else
				{					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, playlistId);
				}
			}
			else if(SAVE_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				Playlist playlist = loadedPlaylist;				
				String filename = i.getStringExtra(FILENAME_EXTRA);
												
				savePlaylist(playlist, filename);
			}
			else if (CANCEL_ACTION.equals(action))
			{
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Runs on the main thread, so a cancel takes effect at once instead of waiting behind the
		// intent being handled. It still goes to super, which queues it to the empty CANCEL
		// branch.
		if(intent != null && CANCEL_ACTION.equals(intent.getAction()))
		{
			cancelled = true;
			
			if(store != null)
			{
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if(expander != null)
			{
				expander.cancel();
			}

			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}		
}
