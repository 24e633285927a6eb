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
 * Defines an IntentService that manages the loading, expanding and saving of playlists.
 */
public class Audio594653_PlaylistManager extends IntentService {
	// constants
	private static final String ACTION_PREFIX = "com.mivorio.dev897117.app1034306.Audio594653.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev897117.app1034306.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev897117.app1034306.Audio594653.PlaylistManager";
	private static final String PREF_VAR_STATUS = "STATUS";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * 24 h × 3600 s × 1000 ms. This applies only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE = 86400000L; // one day

    // worker state
    private volatile boolean cancelled;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile. It is also the value that broadcastError and notifyNotLoaded report, so it
     * must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    // playlist shared with other components
    private static Playlist sharedPlaylist;
    private LocalBroadcastManager broadcastManager;
	

	/**
	 * The name is used for the IntentService worker thread.
	 */
	public Audio594653_PlaylistManager() {
		super("Audio594653_PlaylistManager");
	}
	
	/**
	 * Creates an intent to cause the PlaylistManager service to load a playlist from disk,
	 * regardless of file age.
	 * @param context Typically the Activity launching this intent.
	 * @param sourceFile Source playlist file name (not path).
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context context, String sourceFile) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio594653_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, sourceFile);
        // 0 disables the age check in loadPlaylist and overrides DEFAULT_MAX_AGE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
		
	}
	
	/**
	 * Loads a playlist from disk. If maxAgeInMilliseconds is zero or less, the file will
	 * be loaded regardless of file age. Otherwise, the file will only be loaded if
	 * it is not older than maxAgeInMilliseconds.
	 * @param sourceFile Source playlist file name (not path).
	 * @param maxAgeInMilliseconds Maximum file age in milliseconds. If age is greater, don't load file.
	 * @return the loaded playlist, or null
	 */
    private Playlist loadPlaylist(String sourceFile, long maxAgeInMilliseconds) {
    	Playlist playlist = null;
    	// Stored in the field before open() so a cancel arriving during the open can reach this
    	// loader.
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
        	try {
         		// The time is taken before open(), so a file modified during the open gives a
         		// negative age. When an age limit is set, that file counts as stale.
         		long nowInMilliseconds = System.currentTimeMillis();
        		// load the playlist
        		playlistLoader.load(this, sourceFile);
        		// If open() was cancelled, the method returns null and leaves the caller's
        		// LOADING status unchanged; if it failed, the status is ERROR_LOADING.
        		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
            		// only load the playlist info if we weren't cancelled before getting this far
        			long fileAgeInMilliseconds = nowInMilliseconds - playlistLoader.timestamp;
            		if (maxAgeInMilliseconds > 0L) {
                		// check file age
            			// only load a recent file
            			if (fileAgeInMilliseconds < 0L || fileAgeInMilliseconds > maxAgeInMilliseconds) {
	        				setStatus(PlaylistStatus.STALE);
	        				return null;
            			}
            		}
            		playlist = playlistLoader.read(this);
            		setStatus(PlaylistStatus.FRESH);
            		AudioService.onPlaylistLoaded(playlist);
        		} else if (playlistLoader.hasFailed()) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        	} catch (FileNotFoundException e) {
				// the file was not found, log status
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// non-fatal error, log status and continue
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return playlist;
	}

	
    /**
     * Reads the same private preferences that setStatus writes. Returns UNKNOWN when no status has
     * been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
        	if (prefs.contains(PREF_VAR_STATUS)) {
        		// if there is no status var say unknown
        		status = PlaylistStatus.valueOf(prefs.getString(PREF_VAR_STATUS, PlaylistStatus.UNKNOWN.name()));
        		
        	}
        }
    	return status;
      }
	
    public static String getPrefix() {
		return ACTION_PREFIX;
	}

	/**
     * @return the sharedPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    /**
     * @param sharedPlaylist the sharedPlaylist to set
     */
    static void setCurrentPlaylist(Playlist sharedPlaylist) {
        Audio594653_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }
	
	/**
     * @return true if the expander is running, otherwise false.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
	/**
     * @return true if the loader or the expander is running, otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading as well as LOADING.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
	/**
     * @return true if the playlist is being saved or expanded, otherwise false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving too, since an expand may save afterwards.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
	/**
	 * Save the playlist to disk.
	 * @param playlist
	 * @param sourceFile
	 */
	private void savePlaylist(Playlist playlist, String sourceFile) {
	    // Starts false so a null playlist or an empty or null file name ends in ERROR_SAVING plus
	    // an error broadcast.
	    boolean saved = false;
	    if (playlist != null && sourceFile != null && !"".equals(sourceFile)) {
            setStatus(PlaylistStatus.SAVING);
    		playlistLoader = new Playlist.PlaylistLoader(playlist);
    		// save the shared playlist
    		if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, sourceFile);
                    saved = true;
                    // Set before broadcasting so a receiver that reads the stored status sees
                    // SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(sourceFile);
                } catch (IOException e) {
                    // nonfatal error, log status and continue
                    e.printStackTrace();
                    saved = false;
                }
            } else {
                return;
            }
	    }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(sourceFile, null);
        }
    }
	
	/**
	 * Records the status of the service operation in shared preferences.
	 * The current status is set before the operation begins.
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
        // The field is set before persisting because the broadcast helpers read the field, not the
        // preferences.
        status = newStatus;
        putStatus(PREF_VAR_STATUS, newStatus);
	}
	
	/**
	 * Send a result broadcast to notify the calling class that the save was successful.
	 * @param sourceFile The file the playlist was saved to.
	 */
    private void broadcastPlaylistSaved(String sourceFile) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, sourceFile);
        broadcastManager.sendBroadcast(intent);
    }
    
	/**
	 * Puts an enum (status) into the shared preferences. This is just a
	 * convenience method.
	 * @param varname
	 * @param status
	 */
	private void putStatus(String varname, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(varname, status.name());
    			// commit() writes synchronously, so readStatus from another component right after
    			// sees the new value.
    			editor.commit();
    		}
    	}
	}
	
	/**
	 * Send a result broadcast to notify the user that an error occurred. 
	 * @param sourceFile Optional. If present the source file.
	 * @param playlistId Optional. If present, the playlist id.
	 */
    private void broadcastError(String sourceFile, String playlistId) {
        // build intent that indicates an error occurred
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (sourceFile != null) {
            intent.putExtra(EXTRA_FILENAME, sourceFile);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);

    }
    
    /* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
        // stop the playlist loader if needed
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
        	if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        }
        // stop the playlist builder if needed
        if (playlistBuilder != null) {
            if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
            	playlistBuilder.cancel();
            }
        }
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
	            setStatus(PlaylistStatus.LOADING);
	            final String sourceFile = intent.getStringExtra(EXTRA_FILENAME);
	            final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
	            if (sourceFile != null && !"".equals(sourceFile)) {
    				final Playlist playlist = loadPlaylist(sourceFile, maxAgeInMilliseconds);
	                // Any cancellation, whether from the flag, the loader or the builder, reports
	                // CANCELLED_LOADING even if a playlist was read. In that case the playlist
	                // never becomes the shared playlist.
	                if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) && 
	                    ((playlistBuilder == null) || !playlistBuilder.isCancelled())) {
	
	                    if (playlist != null) {
	                        // loaded successfully, broadcast loaded intent
	                        broadcastPlaylistLoaded(sourceFile, playlist);
	                    } else {
	                        // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING. That
	                        // status travels in the broadcast.
	                        notifyNotLoaded(sourceFile);
	                    }
	                } else {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(sourceFile, null);
	                }
	            } else {
                    // A missing or empty file name is reported as a load error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(sourceFile, null);

	            }
			} else if (ACTION_EXPAND.equals(action)) {
	            setStatus(PlaylistStatus.EXPANDING);
	            // Expanding works on the shared playlist, so a load or setCurrentPlaylist must come
	            // first. Otherwise the result is ERROR_EXPANDING with a null playlist id.
	            Playlist currentPlaylist = getCurrentPlaylist();
	            String playlistId = null;
	            Playlist playlist = null;
	            if (currentPlaylist != null) {
	            	playlistId = currentPlaylist.id;
		            // All four ids must be supplied. The default 0 is not a valid resource id for
		            // getStringArray.
		            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            final int typesResId = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
		            final String sourceFile = intent.getStringExtra(EXTRA_FILENAME);
		            // A null file name passes this check. savePlaylist then reports ERROR_SAVING.
		            final boolean saveAfterExpanding = !"".equals(sourceFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		            if (cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, currentPlaylist.id);
		            	return;
		            } else if (currentPlaylist != null) {
		            	Resources resources = getResources();
		            	if (resources != null) {
		            		playlistBuilder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
		            		if (playlistBuilder != null) {
		    	                String[] files = resources.getStringArray(filesResId);
		    	                String[] titles = resources.getStringArray(titlesResId);
		    	                String[] descriptions = resources.getStringArray(descriptionsResId);
		    	                String[] types = resources.getStringArray(typesResId);
		    	                playlistBuilder.description 			= currentPlaylist.description;
		    	                playlistBuilder.imageUrl 	= currentPlaylist.imageUrl;
		    	                playlistBuilder.author 		= currentPlaylist.author;
		    	                playlistBuilder.link 		= currentPlaylist.link;
		    	                playlist = playlistBuilder.expand(files, titles, descriptions, types).build();
		            		}
		            	}
		            }
		            if (playlistBuilder != null && playlistBuilder.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
		            } else if (playlist != null) {
		        		setStatus(PlaylistStatus.EXPANDED);
		            	// AudioService receives the pre-expansion playlist. The broadcast that
		            	// follows replaces the shared playlist with the expanded one. EXPANDED is
		            	// set first, and a save afterwards moves the status on to SAVING and then
		            	// SAVED or ERROR_SAVING.
		            	AudioService.onPlaylistExpanded(currentPlaylist);
		            	broadcastPlaylistExpanded(playlist);
		            	if (saveAfterExpanding) {
		            		savePlaylist(playlist, sourceFile);
		            	}
    	            } else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, playlistId);
    	            }
	            } else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, playlistId);
	            }
			} else if (ACTION_SAVE.equals(action)) {
	            setStatus(PlaylistStatus.SAVING);
	        	final String sourceFile = intent.getStringExtra(EXTRA_FILENAME);
	        	// A null shared playlist ends in ERROR_SAVING.
	        	savePlaylist(sharedPlaylist, sourceFile);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Handles cancel requests as soon as they arrive, before they reach the
	 * work queue, and stops the service.
	 * @param intent
	 * @param flags
	 * @param startId
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread as soon as the intent arrives, while a queued
				// intent may be mid-work on the worker thread. The flag is never reset, so every
				// later intent handled by this instance is treated as cancelled.
				cancelled = true;
		        // stop the loader if needed
		        if (playlistLoader != null) {
	                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        }
		        // stop the playlist builder if needed
		        if (playlistBuilder != null) {
		            playlistBuilder.cancel();
		        }
		        // little point in running if the user canceled something
		        stopSelf();
			}
		}
	    // Cancel intents are still queued. onHandleIntent ignores them.
	    return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Send a result broadcast to notify the calling class that the load was successful.
	 * Also makes the new playlist the shared playlist, so that classes
	 * other than the calling class can get the current playlist.
	 * @param sourceFile The source file.
	 * @param playlist
	 */
	  private void broadcastPlaylistLoaded(String sourceFile, Playlist playlist) {
			  if (playlist != null) {
	              // notify the calling player
	              // that playlist has been loaded
	              Intent intent = new Intent();
	              intent.setAction(BROADCAST_PLAYLIST_LOADED);
	              intent.addCategory(Intent.CATEGORY_DEFAULT);
	              // Set before broadcasting so receivers calling getCurrentPlaylist see the new
	              // playlist.
	              setCurrentPlaylist(playlist);
	              intent.putExtra(EXTRA_FILENAME, sourceFile);
	              intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	              broadcastManager.sendBroadcast(intent);
			  }
		  }

	  private void broadcastPlaylistExpanded(Playlist playlist) {
			  if (playlist != null) {
	              // notify the calling player
	              // that playlist has been expanded
	              Intent intent = new Intent();
	              intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	              intent.addCategory(Intent.CATEGORY_DEFAULT);
	              // Set before broadcasting so receivers see the expanded playlist.
	              setCurrentPlaylist(playlist);
	              intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	              broadcastManager.sendBroadcast(intent);
			  }
		  }
		  
		  /**
		   * Carries the current status so receivers can tell a stale file from a missing or
		   * unreadable one.
		   */
		  private void notifyNotLoaded(String sourceFile) {
		        // build intent that indicates the playlist was not loaded
		        Intent intent = new Intent();
		        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
		        intent.putExtra(EXTRA_STATUS, status.name());
		        if (sourceFile != null) {
		            intent.putExtra(EXTRA_FILENAME, sourceFile);
		        }
		        broadcastManager.sendBroadcast(intent);
		  }
}
