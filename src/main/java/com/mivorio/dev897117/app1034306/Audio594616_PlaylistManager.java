/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, handling one
 * queued intent at a time by its action. A CANCEL intent is acted on earlier, in onStartCommand on
 * the main thread, where it sets the cancelled flag and stops the current loader and expander.
 * Each status change is kept in a volatile field and also written to a private SharedPreferences
 * file under the key STATUS. Static helpers such as readStatus and isExpanding can therefore query
 * progress without a service instance. The static currentPlaylist is set by a successful LOAD,
 * replaced by a successful EXPAND and written out by SAVE. Results go out through the
 * LocalBroadcastManager that onCreate sets up.
 */
package com.mivorio.dev897117.app1034306;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev897117.app1034306.Playlist.PlaylistExpander;
import com.mivorio.dev897117.app1034306.Playlist.PlaylistLoader;
import com.mivorio.dev897117.app1034306.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * This service manages long running playlist operations: loading, expanding
 * and saving.  Results will be broadcast through the local broadcast
 * manager and will include the name of the playlist that was loaded (if a
 * playlist is currently loaded and the result of loading occurred
 * successfully).  If the corresponding local broadcast receiver fails to get
 * the results for whatever reason, or if it's determined that a different
 * playlist has been loaded, it is possible to call the isExpanding,
 * isLoadingOrExpanding or isSavingOrExpanding to determine the status of
 * any loading/saving/expanding that could be happening.  If at that point
 * we were dealing with a different playlist, there is also the current
 * playlist to fall back upon.
 */
public class Audio594616_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread; each new instance starts at UNKNOWN even if
     * the stored copy says otherwise.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and save, and kept so that CANCEL or onDestroy can mark the running
     * loader as cancelled from the main thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so for the rest of this instance LOAD reports
     * CANCELLED_LOADING and EXPAND returns before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Assigned in onCreate; every broadcast method dereferences it, so no broadcast may happen
     * before onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;
    
    public Audio594616_PlaylistManager() {
        // The name passed to IntentService is used for its worker thread.
        super(Audio594616_PlaylistManager.class.getSimpleName());
    }
    
    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a stored playlist of any
     * age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent("com.mivorio.dev897117.app1034306.Audio594616.PlaylistManager.action.LOAD", null, context, Audio594616_PlaylistManager.class);
        i.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }
    
    /**
     * Returns a playlist only when the load is neither cancelled nor failed and its age fits the
     * limit; otherwise it returns null and leaves a status that says why. Example: with a limit of
     * 60000 and a timestamp 1000 ms before start, the age is 1000 and the playlist is read; a
     * timestamp 1000 ms after start gives an age of -1000, which counts as STALE. A cancelled,
     * non-failed load leaves the status at LOADING, and the caller then reports the cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist p = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load runs, so the age is measured from the start of the request and
                // the time spent loading does not count.
                long serviceStarted = System.currentTimeMillis(); 
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = serviceStarted - loader.timestamp;
                    // A limit of zero or less means there is no age limit.
                    if (maxAgeMilliSecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMilliSecs)) {
                        p = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the new playlist before onHandleIntent checks for
                        // cancellation and broadcasts.
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored text matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev897117.app1034306.Audio594616.PlaylistManager", Context.MODE_PRIVATE);
        PlaylistStatus result = PlaylistStatus.UNKNOWN; 
        if (sp != null) {
            if (sp.contains("STATUS")) {
                result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Matches the start of the action and broadcast names used here; the extra keys use a shorter
     * prefix that lacks the Audio594616 part.
     */
    public static String getPrefix() {
        return "com.mivorio.dev897117.app1034306.Audio594616.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename. Bad input and an IOException share one
     * error path: status ERROR_SAVING and an ERROR broadcast carrying the filename, which may be
     * null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean playlistSaved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again because the expand path arrives here without it; onDestroy leaves the
            // loader alone while the status is SAVING, so it must be in place before save starts.
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    playlistSaved = true;
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                }
            }
        }
        // The flag lets rejected arguments and save failures reach the same error handling.
        if (!playlistSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Every status change goes through here so that the field and the stored copy stay the same.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", newStatus);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev897117.app1034306.Audio594616.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }
    
    /**
     * Writes to the same preference file that readStatus reads, so other components see the
     * status.
     */
    private void putStatus(String preferenceName, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev897117.app1034306.Audio594616.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(preferenceName, value.name());
                // commit writes synchronously, so the value is stored before the next step of the
                // operation runs.
                editor.commit();
            }
        }
    }

    /**
     * The current status name is sent with the error so receivers can tell which stage failed; the
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev897117.app1034306.Audio594616.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These checks read only the stored status, so they reflect the last value any instance wrote,
     * even after that instance has ended.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * The loader is left running during a save so the write is not cut off; an expander that is
     * pending or running is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = LoaderState.CANCELLED;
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
     * Called on the worker thread, one intent at a time, in the order the intents were queued.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        
        if (intent != null) {

            final String action = intent.getAction();

            if ("com.mivorio.dev897117.app1034306.Audio594616.PlaylistManager.action.LOAD".equals(action)) {

                // Set before the filename is checked, so an empty request also goes from LOADING
                // to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME");
                // The default applies only when the extra is absent; createLoadIntent always
                // supplies 0.
                long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist p  = loadPlaylist(filename, maxAgeMilliSecs);
                    // Checked after loading finishes, so a CANCEL that arrives mid-load reports
                    // CANCELLED_LOADING and leaves currentPlaylist unchanged, even if loadPlaylist
                    // returned a playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (p != null) {
                            if (p != null) {
                                Intent i = new Intent();
                                i.setAction("com.mivorio.dev897117.app1034306.Audio594616.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Updated before the broadcast so receivers that call
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = p;
                                i.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
                                i.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", p.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            // The status extra tells the receiver why nothing was loaded, such as
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            Intent i = new Intent();
                            i.setAction("com.mivorio.dev897117.app1034306.Audio594616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.mivorio.dev897117.app1034306.Audio594616.PlaylistManager.action.EXPAND".equals(action)) {
                
                // Works on currentPlaylist, so an earlier successful LOAD or a setCurrentPlaylist
                // call must have set it.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = currentPlaylist;
                if (p != null) {
                    String playlistId = p.id;
                    int filesResId = intent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename that is not the empty string; a null
                    // filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    Playlist expandedPlaylist;
                    // A cancellation that came before expansion starts returns at once without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        expandedPlaylist = null;
                        return;
                    } else {
                        expandedPlaylist = p != null 
                                         ? expandPlaylist(p, filesResId, titlesResId, descriptionsResId, trackTypesResId) 
                                         : null;
                    }
                    // A cancellation during expansion is reported even when a result was built,
                    // and currentPlaylist then stays as it was.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(p);
                            if (expandedPlaylist != null) {
                                Intent i = new Intent();
                                i.setAction("com.mivorio.dev897117.app1034306.Audio594616.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast so receivers see the expanded
                                // playlist.
                                currentPlaylist = expandedPlaylist;
                                i.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcastManager.sendBroadcast(i);
                            }

                            // Saving runs in the same worker call, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // There is no current playlist to expand, so neither a filename nor an id is
                    // sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev897117.app1034306.Audio594616.PlaylistManager.action.SAVE".equals(action)) {
                
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever currentPlaylist holds; a null playlist or a missing filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME"));
                
            } else if ("com.mivorio.dev897117.app1034306.Audio594616.PlaylistManager.action.CANCEL".equals(action)) {
                
                // Cancelling is handled in onStartCommand
                
            }
        }
    }
    
    /**
     * Builds a new playlist from four string-array resources through a PlaylistExpander that
     * carries over the source's id, title, description, image URL, author and link. The expander
     * is kept in a field so CANCEL and onDestroy can reach it.
     */
    private Playlist expandPlaylist(Playlist p, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist result = null;
        Resources resources = getResources();
        if(resources != null) {
      expander = new PlaylistExpander(p.id, p.title);
    
            if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.description = p.description;
                expander.imageUrl = p.imageUrl;
                expander.author = p.author;
                expander.link = p.link;
                result = expander.expand(files, titles, descriptions, trackTypes).build();
            }
        }
        return result;
    }
    
    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
     * is busy. The CANCEL intent itself is still queued and later ignored in onHandleIntent.
     * stopSelf leads to onDestroy, which checks the loader and expander again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev897117.app1034306.Audio594616.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass call is what queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
