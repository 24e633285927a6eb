/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts within the app process. Every step goes
 * through setStatus, which keeps the status in a volatile field and commits it to private
 * SharedPreferences, so static helpers such as readStatus and isLoadingOrExpanding can check
 * progress from any component without binding. A loaded or expanded playlist is held in the static
 * currentPlaylist, which later expand and save requests read. Cancel requests are acted on in
 * onStartCommand on the main thread as they arrive, while onHandleIntent may still be running an
 * earlier request.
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
 * A service that loads, expands and saves the Playlist in a background thread.
 */
public class Audio594638_PlaylistManager extends IntentService {

    // Intents this service can respond to
    public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev897117.app1034306.Audio594638.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL_LOADING_PLAYLIST = "com.mivorio.dev897117.app1034306.Audio594638.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev897117.app1034306.Audio594638.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev897117.app1034306.Audio594638.PlaylistManager.action.SAVE";

    // Intent extras used with ACTION_LOAD
    public static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";
    /**
     * A long; a value of 0 or less turns off the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Intent extras used with ACTION_SAVE
    // Note: EXTRA_FILENAME also used.
    // Intent extras used with ACTION_EXPAND_PLAYLIST
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Also uses EXTRA_FILENAME if saving the playlist after expanding it
    public static final String EXTRA_STATUS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";

    // Intents this service broadcasts to registered listeners.
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev897117.app1034306.Audio594638.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1034306.Audio594638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev897117.app1034306.Audio594638.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1034306.Audio594638.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Error broadcasts always carry EXTRA_STATUS, plus the filename or playlist id when the
     * failing path knows them.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev897117.app1034306.Audio594638.PlaylistManager.broadcast.ERROR";
    // Intent extras
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";

    // private variables
    private volatile Playlist.PlaylistLoader loader;
    /**
     * These volatile fields are written by onStartCommand and onDestroy on the main thread and by
     * onHandleIntent on the worker thread, and volatile makes each write visible to the other
     * thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a cancel request sets this, and nothing clears it, so every later load or expand
     * handled by the same service instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * broadcastError and the NOT_LOADED broadcast copy this value into EXTRA_STATUS, so it must be
     * set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;

    // The playlist the service is currently editing
    private static Playlist currentPlaylist;

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio594638_PlaylistManager() {
        super("Audio594638_PlaylistManager");
    }

	/**
     * Static helpers used by callers of the service
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio594638_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means loads started through this helper skip the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns UNKNOWN until a status has been stored. Stored values are enum names written by
     * saveStatus, which valueOf turns back into constants, and a string that names no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev897117.app1034306.Audio594638.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Same string as the SharedPreferences file name used by readStatus and saveStatus, with a
     * trailing dot added.
     */
    public static String getPrefix() {
        return "com.mivorio.dev897117.app1034306.Audio594638.PlaylistManager.";
    }
    
    /**
     * Helper methods used by other methods in this class to load/save a playlist
     */
	private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING; setStatus
        // runs before broadcastError because the broadcast copies the current status.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the shared loader field, so if the service is destroyed during a save,
        // onDestroy finds this loader but leaves it running because the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns the loaded playlist, or null with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING; a cancelled loader also yields null, and onHandleIntent reports that case.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before the load, so time spent reading the file does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // If max age has been specified, check that the file isn't too old
                    if (maxAge > 0) {
                        long age = now - loader.timestamp;
                        // With maxAge 86400000 and a file timestamp 90000000 ms before now, age is
                        // 90000000, which is more than maxAge, so the status becomes STALE and
                        // null is returned without reading the file; a negative age, meaning a
                        // timestamp after now, also counts as stale.
                        if ((age < 0) || (age > maxAge)) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    // read runs only after the age check passes, and AudioService is told about
                    // the playlist before onHandleIntent broadcasts it.
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // gets NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

	// Bind this IntentService to a LocalBroadcastManager
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is delivered, so this is set before any broadcast helper
		// uses it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

    // Cancel any running loader or expander when the service gets destroyed.
    @Override
    public void onDestroy() {
        // A save in progress is left to finish; the loader is marked cancelled only when the
        // status is not SAVING, while a pending or running expander is cancelled whatever the
        // status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

	/**
	 * Handles actions passed in the Intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The fallback of 86400000 ms (24 hours) applies only when the extra is absent;
				// createLoadIntent always supplies 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
		            broadcastError(filename, null);
					return;
				}
				Playlist pl = loadPlaylist(filename, maxAge);
				// Either the service-wide flag or a cancelled loader or expander ends the request
				// with CANCELLED_LOADING and an error broadcast instead of a result.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
		            broadcastError(filename, null);
					return;
				}
				// If the loader or expander was cancelled, report it.
				boolean lcan = ((loader != null) && loader.isCancelled());
				// The expander field is not cleared after use, so an expansion cancelled earlier
				// in this service instance also ends a later load here.
				boolean xcan = ((expander != null) && expander.isCancelled());
				if (lcan || xcan) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
		            broadcastError(filename, null);
					return;
				}
									
				if (pl != null) {
				    // Broadcast confirmation so that any listening objects (Activities, Services) can respond.
				    if (pl != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before sending, so receivers that call
                        // getCurrentPlaylist get the playlist named by EXTRA_PLAYLIST_ID.
                        currentPlaylist = pl;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
				} else {
				    Intent broadcastIntent = new Intent();
				    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				    broadcastIntent.addCategory((Intent.CATEGORY_DEFAULT));
                    // The status holds the reason loadPlaylist set, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				// Expand the current playlist using the supplied resources
				setStatus(PlaylistStatus.EXPANDING);
				boolean save = false;
				String filename = "";
				int filesresid = 0;
				int titlesresid = 0;
				int descriptionsresid = 0;
				int trackTypesresid = 0;
				Playlist pl = null;
				// Expansion always works on the static currentPlaylist, so a successful load or a
				// setCurrentPlaylist call must come first; without one the request ends with
				// ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// Each id must name a string-array resource; a missing extra leaves 0, and
				// getStringArray throws Resources.NotFoundException for an id with no such
				// resource.
				filesresid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesresid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsresid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesresid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a filename that is not the empty string; a null
				// filename passes this test and then ends in savePlaylist with ERROR_SAVING.
				save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
				} else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Create the expander
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            // Get the resources
                            String[] files = resources.getStringArray(filesresid);
                            String[] titles = resources.getStringArray(titlesresid);
                            String[] descriptions = resources.getStringArray(descriptionsresid);
                            String[] trackTypes = resources.getStringArray(trackTypesresid);
                            // Copy the track credit and log strings from the original Playlist
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.author= playlist.author;
                            expander.link = playlist.link;
                            // Expand it
                            pl = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
				// If expanding finished but the expander was cancelled, report it.
				if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (pl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					// Broadcast confirmation so that any listening objects (Activities, Services) can respond.
					if (pl != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces currentPlaylist, so later expand and save
                        // requests and getCurrentPlaylist callers use it.
                        currentPlaylist = pl;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
					if (save) {
						// The save runs after the EXPANDED broadcast; savePlaylist moves the
						// status on to SAVING and then SAVED or ERROR_SAVING and sends its own
						// broadcast.
						savePlaylist(pl, filename);
					}
				} else {
                    // Reached when no playlist was built, for example when getResources returned
                    // null; the error broadcast uses the id read before expansion.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; when none has been loaded, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL_LOADING_PLAYLIST.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}

	/**
     * We need to override onStartCommand to handle a cancel request,
     * intents queue up until the service is free
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	    // Runs on the main thread for each intent before IntentService queues it, so a cancel can
	    // reach a load or expansion already running on the worker thread.
	    if (intent != null) {
	    	String action = intent.getAction();
	    	if (ACTION_CANCEL_LOADING_PLAYLIST.equals(action)) {
	    		cancelled = true;
	    		if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
	    		if (expander != null) {
                    expander.cancel();
                }
                // If there are multiple requests in queue, we just stop the service.
                // The load request will be responded to with an error broadcast via the cancelled flag.
	    		stopSelf();
	    	}
	    }
	    // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
	    return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Private helper methods
     */
    /**
	 * @param newStatus
	 * Updates the status and stores it in the shared preferences.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Each status change is written to SharedPreferences straight away, so readStatus in
		// another component sees the same value as this field.
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev897117.app1034306.Audio594638.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // Unlike apply, commit writes synchronously, so the stored status is up to date
                // when setStatus returns.
                editor.commit();
            }
        }
	}

    /**
     * @param filename
     * Broadcast successful playlist saving.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

	/**
	 * @param filename
	 * @param playlistId
	 * Broadcast error messages
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Both extras are optional, so receivers must handle either one being absent.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

    /**
     * Static methods for the caller to get information about what the service is doing
     */
    static Playlist getCurrentPlaylist() {
        // Returns the playlist from the last successful load or expansion, or the one set through
        // setCurrentPlaylist; null before any of these.
        return currentPlaylist;
    }


    static boolean isExpanding(ContextWrapper context) {
        // Reads the committed status, so the result reflects the last status this service stored,
        // even after the service has stopped.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, so both isLoadingOrExpanding and isSavingOrExpanding are true during
        // expansion.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Lets callers install a playlist for later expand and save requests without loading it from a
     * file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio594638_PlaylistManager.currentPlaylist = playlist;
    }
}
