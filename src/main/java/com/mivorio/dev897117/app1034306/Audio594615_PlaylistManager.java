/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, with
 * the intent action choosing the branch in onHandleIntent. Each step records its progress through
 * setStatus, which updates the in-memory status and also persists it to private shared
 * preferences, so static helpers such as readStatus let other components check progress without
 * binding to the service. Results go out as local broadcasts carrying the status name, file name
 * or playlist id. The loaded or expanded playlist is kept in a static field that later expand and
 * save requests read. Cancel requests are acted on in onStartCommand before they are queued, so
 * they can interrupt a loader or expander that is still running.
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

public class Audio594615_PlaylistManager extends IntentService
{
	/**
	 * Also names the shared preferences file that holds the status, and is the base of the action
	 * and broadcast names below.
	 */
	private static final String PREFIX = "com.mivorio.dev897117.app1034306.Audio594615.PlaylistManager";
	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.mivorio.dev897117.app1034306.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Loader used by the most recent load or save; volatile because onStartCommand and onDestroy
	 * mark it cancelled from the main thread while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * Shared by all instances: set when a load or expansion is broadcast, and read by EXPAND and
	 * SAVE requests.
	 */
	private static Playlist currentPlaylist;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a CANCEL request; checked after a load finishes and before an expansion starts.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Mirrors the value last persisted by setStatus; broadcastError and the not-loaded broadcast
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Builds a LOAD request with a max age of 0, which makes loadPlaylist skip its age check and
	 * accept a saved copy of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
    	Intent i = new Intent(ACTION_LOAD, null, context, Audio594615_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0); //0 means no age limit
        return i;
	}

	public Audio594615_PlaylistManager()
	{
		super("Audio594615_PlaylistManager");
	}

	/**
	 * onCreate() - stuff to do once when Android creates this service
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * These checks read the persisted status, so they report the last state written even when no
	 * service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Works from any ContextWrapper because it opens the same private preferences file, named
	 * PREFIX, that writeStatus writes to.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains(PREF_STATUS))
			{
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name. A missing key gives UNKNOWN.
				result = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
    }

	public static String getPrefix()
	{
		return PREFIX + ".";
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
	 * Runs on the worker thread, one intent at a time; each branch sets a status before
	 * broadcasting because broadcastError copies the current status into its extra.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			long maxAgeMilliSecs;
			String filename;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
			   	filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to 86400000 ms (24 hours) when the extra is absent.
				maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty file name sets ERROR_LOADING and sends an error broadcast
				// without touching storage.
				if (filename != null && !"".equals(filename))
				{
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked after the load returns, because a CANCEL that
                    // arrives mid-load only flags the loader; any playlist that was read is then
                    // dropped.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        //Ignore the playlist we just loaded and report that loading was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
					{
						if (playlist != null)
						{
							broadcastPlaylistLoaded(playlist, filename);
						}
					}
					else 
					{
                        //A playlist wasn't loaded, and we weren't cancelled, so send a not loaded notification,
                        //saving off the error status of the loader
				    	final Intent notLoadedIntent = new Intent();
				    	notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				    	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist set, for example STALE when the saved
                        // copy is older than the max age, or NOT_FOUND when the file is missing.
                        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				    	localBroadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// EXPAND works on the static current playlist, so a load or expansion must have
				// been broadcast first; otherwise ERROR_EXPANDING is sent with no ids.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
			    Playlist expandedPlaylist = null;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
				   	// The four ids must name string arrays in the app resources and default to 0
				   	// when absent; they are passed to the expander as files, titles, descriptions
				   	// and track types.
				   	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				   	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				   	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				   	filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns the save off; a null one passes this test, but
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
				    {
			            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, playlist.id);
			            return;
					}
					else
					{
                        if (playlist != null)
                        {
                            Resources res = getResources();
                            if (res != null)
                            {
                                // Kept in the field before expanding so that a CANCEL or onDestroy
                                // on the main thread can call cancel() on it mid-run.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null)
                                {
                                    final String files[] = res.getStringArray(filesResId);
                                    final String titles[] = res.getStringArray(titlesResId);
                                    final String descriptions[] = res.getStringArray(descriptionsResId);
                                    final String trackTypes[] = res.getStringArray(trackTypesResId);
                                    // Copies the source playlist's metadata so the built playlist
                                    // keeps the same description, image, author and link.
                                    expander.description = playlist.description;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.author = playlist.author;
                                    expander.link = playlist.link;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
					}
				    // A cancel during expand() takes precedence over any result that was built.
				    if (expander != null && expander.isCancelled())
				    {
			            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, playlistId);
				    }
				    else if (expandedPlaylist != null)
				    {
				        setStatus(PlaylistStatus.EXPANDED);
				        AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null)
						{
                            broadcastPlaylistExpanded(expandedPlaylist);
						}
	                    // The save runs after the broadcast has already made the expanded playlist
	                    // current.
	                    if (saveAfterExpanding)
	                    {
	                        savePlaylist(expandedPlaylist, filename);
	                    }
				    }
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
				 	broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever playlist is current; savePlaylist sends ERROR_SAVING when none is
				// set or the file name is null or empty.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//no-op. Handled in onStartCommand().
			}
		}
    }

	private void writeStatus(String key, PlaylistStatus status2)
    {
		final SharedPreferences sharedPreferences = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null)
			{
				sharedPreferencesEditor.putString(key, status2.name());
				sharedPreferencesEditor.commit();
				
			}
		}
    }

	/**
	 * Updates the field first and then persists with commit(), which writes synchronously, so
	 * readStatus callers see the new state as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		writeStatus(PREF_STATUS, newStatus);
	}

    /**
     * Sends a broadcast to watching components that a playlist
     * has been loaded and makes it the current playlist.
     * @param playlist The playlist which has been loaded.
     * @param filename The file the playlist was loaded from.
     */
	private void broadcastPlaylistLoaded(final Playlist playlist, String filename)
	{
    	final Intent intent = new Intent();
    	intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers that call getCurrentPlaylist() get this playlist.
        setCurrentPlaylist(playlist);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	localBroadcastManager.sendBroadcast(intent);
	}

    /**
     * Like the load broadcast, it makes the given playlist current before notifying receivers, but
     * it sends only the playlist id.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist)
	{
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
	}

    /**
	 * Saves a playlist to a file and broadcasts whether saving succeeded.
     * @param playlist playlist to save
     * @param filename name of the file to save the playlist to
     */
	private void savePlaylist(final Playlist playlist, String filename)
	{
		// Every failure path, whether a null playlist, a null or empty name or an IOException from
		// save, falls through to ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader in the storage field; onDestroy skips cancelling it while the
			// status is SAVING.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null)
			{
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch(IOException exception)
				{
					exception.printStackTrace();
					//Continue to broadcast error message below
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename)
	{
    	Intent intent = new Intent();
    	intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The file name and playlist id extras are added only when non-null, so receivers must test
	 * for them; the status extra is always present.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Returns the playlist only when the stored copy loaded without cancellation or failure and
	 * passed the age check; every other outcome returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null)
		{
			try
            {
			    // Read before load(), so the age is measured from the moment loading began.
			    long now = System.currentTimeMillis();
		    	storage.load(this, filename);
		    	if (!storage.isCancelled() && !storage.hasFailed())
		    	{
				    long ageMilliSecs = now - storage.timestamp;
				    // With a max age of 86400000 and a timestamp 90000000 ms ago, the age exceeds
				    // the limit and STALE is set; a timestamp in the future gives a negative age
				    // and also counts as stale, while a max age of 0 or less skips the test.
				    if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs))
				    {
				    	//The user has asked us for a fresh playlist, and the cached copy is older than the max age.
	                    setStatus(PlaylistStatus.STALE);
	                }
				    else
				    {
			        	playlist = storage.read(this);
	                    setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
				    }
		    	}
		    	else if (storage.hasFailed())
		    	{
				    setStatus(PlaylistStatus.ERROR_LOADING);
		    	}
            }
            catch (FileNotFoundException exception)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException exception)
            {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
	    }
		return playlist;
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can reach a
	 * load or expansion already running on the worker thread; the CANCEL intent is still passed to
	 * super and later reaches the empty branch in onHandleIntent.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (storage != null)
                {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand( intent, flags, startId );
    }

	/**
	 * Cancels a pending or running loader unless the status is SAVING, so a save is left to
	 * finish; a running or pending expander is cancelled in every case.
	 */
	@Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING)
        {
        	//Set cancelled only if we're not saving
	        if (storage != null)
	        {
	        	if (storage.isPending() || storage.isRunning())
	        	{
	        		storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        }
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

	public static final String ACTION_LOAD = PREFIX + ".action.LOAD";
	public static final String ACTION_SAVE = PREFIX + ".action.SAVE";
	public static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
    /**
     * Kept private, so code outside this class cannot refer to this broadcast name through the
     * constant.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
	public static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
}
