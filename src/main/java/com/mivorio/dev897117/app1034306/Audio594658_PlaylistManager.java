/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the operation from the intent action in onHandleIntent. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so static helpers such
 * as isLoadingOrExpanding can check progress from any ContextWrapper without a service instance.
 * Results go out as local broadcasts carrying the filename, the playlist id or the status name. A
 * successful load or expand replaces the static currentPlaylist, which a later expand or save then
 * reads. Cancel requests are handled in onStartCommand on the main thread, which sets flags and
 * loader or expander states that the worker checks after loading or expanding.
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
 * Loads, expands and saves playlists on a background thread and reports the
 * results through local broadcasts.
 */
public class Audio594658_PlaylistManager extends IntentService {
    
    /**
     * Request actions handled by onHandleIntent; CANCEL_ACTION is acted on earlier, in
     * onStartCommand.
     */
    public static final String LOAD_ACTION = "com.mivorio.dev897117.app1034306.Audio594658.PlaylistManager.action.LOAD";
    public static final String EXPAND_ACTION = "com.mivorio.dev897117.app1034306.Audio594658.PlaylistManager.action.EXPAND";
    public static final String SAVE_ACTION = "com.mivorio.dev897117.app1034306.Audio594658.PlaylistManager.action.SAVE";
    public static final String CANCEL_ACTION = "com.mivorio.dev897117.app1034306.Audio594658.PlaylistManager.action.CANCEL";

    /**
     * Actions of the local broadcasts that report results; ERROR and NOT_LOADED also carry the
     * status name under STATUS_PARAM.
     */
    public static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev897117.app1034306.Audio594658.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev897117.app1034306.Audio594658.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev897117.app1034306.Audio594658.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev897117.app1034306.Audio594658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ERROR_BROADCAST = "com.mivorio.dev897117.app1034306.Audio594658.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys used both on incoming request intents and on outgoing broadcasts.
     */
    public static final String FILENAME_PARAM = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";
    public static final String MAX_AGE_MILLISECS_PARAM = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four resource id extras name string arrays that expansion reads side by side; an
     * absent extra yields 0.
     */
    public static final String FILES_RES_PARAM = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_PARAM = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_PARAM = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_PARAM = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PLAYLIST_ID_PARAM = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";
    public static final String SAVE_AFTER_EXPANDING_PARAM = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String STATUS_PARAM = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";
    
    /**
     * Preferences file where setStatus persists the status under STATUS_PREF.
     */
    private static final String PREFS_NAME = "com.mivorio.dev897117.app1034306.Audio594658.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread, so
     * volatile lets a cancel reach the current loader or expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on CANCEL_ACTION and checked by the load and expand branches of
     * onHandleIntent.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Static so it outlives each service instance; set by a successful load or expand or by
     * setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;
     
    public Audio594658_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Audio594658_PlaylistManager");
    }

    /**
     * Builds a LOAD_ACTION request with max age 0, which loadPlaylist treats as accepting a saved
     * playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio594658_PlaylistManager.class);
        intent.putExtra(FILENAME_PARAM, filename);
        intent.putExtra(MAX_AGE_MILLISECS_PARAM, 0L);
        return intent;
    }
    
    /**
     * Returns null when the file is stale, missing or unreadable, or when open was cancelled or
     * failed without an exception; after a cancel the status is left unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        
        // A new loader per call is stored in the field before load runs, so a cancel from the main
        // thread can mark this one.
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            try {
                // Age is measured from the moment loading began, not from when it finished.
                long loadStart = System.currentTimeMillis();
                
                loader.load(this, filename);
                
                boolean loaded = !loader.isCancelled() && !loader.hasFailed();
                
                if (loaded) {
                    // Example: loadStart 10,000 and timestamp 4,000 give an age of 6,000; with
                    // maxAge 5,000 the playlist is STALE, with 0 or 6,000 it is read. A negative
                    // age is rejected unless maxAge is zero or less.
                    long ageMillis = loadStart - loader.timestamp;
                    long maxAge = maxAgeMillis;
                    
                    // a max age of zero or less accepts a playlist of any age
                    if ((maxAge <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAge))) {
                        // Only an accepted playlist has its contents read and is passed to
                        // AudioService.
                        playlist = loader.read(this);
                        
                        setStatus(PlaylistStatus.FRESH);
                        
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    // A failure the loader reports without throwing maps to the same status as an
                    // IOException.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
              e.printStackTrace();
            } 
        }
           
        return playlist;
    }
    
    /**
     * Returns UNKNOWN when no status has been saved; valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus (ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if ((prefs != null) && prefs.contains(STATUS_PREF)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
          
        return status;
    }
    
    public static String getPrefix() {
        // The preferences file name followed by a dot.
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        
        // A null playlist or a null or empty filename ends as ERROR_SAVING with an error
        // broadcast, and the loader is left untouched.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        // The playlist is wrapped in a loader to write it; onDestroy does not cancel this loader
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);   
           
                // SAVED and the saved broadcast follow only when save returns without throwing.
                setStatus(PlaylistStatus.SAVED);
                
                broadcastPlaylistSaved(filename);
            }
           catch (IOException e) {
              e.printStackTrace();
              setStatus(PlaylistStatus.ERROR_SAVING);
              broadcastError(filename, null);
           }
        }
    }
    
    /**
     * Every status change goes through here, keeping the in-memory field and the persisted
     * preference in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_PARAM, filename);
        
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String pref, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                // commit writes synchronously, so readStatus from elsewhere sees the new value
                // once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Like the two checks below, this reads the persisted status, so it reports the last recorded
     * state even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Receivers tell the kind of failure from the status name in STATUS_PARAM; a null filename or
     * playlist id is left out of the extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction(ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_PARAM, this.status.name());
        
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME_PARAM, filename);
        }
        
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_PARAM, playlistId);
        }
        
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any request is handled, since every broadcast goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is left to finish when the service is destroyed, while pending or
        // running loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a request the
        // worker is already busy with instead of waiting behind it.
        if ((intent != null) && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            if (expander != null) {
                expander.cancel();
            }
            
            stopSelf();
        }
        
        // The cancel intent is still passed on to the superclass; onHandleIntent does nothing for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // LOADING is recorded before the filename is checked, so an empty filename still
                // ends as ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_PARAM);
                // Used when the extra is absent; createLoadIntent always supplies 0.
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_PARAM, 86400000);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = null;
               
                playlist = loadPlaylist(filename, maxAgeMillis);
                
                // Checked after loading because loadPlaylist returns null on cancel without
                // changing the status; the service flag, a cancelled loader or a cancelled
                // expander all end the request as CANCELLED_LOADING.
                if (cancelled
                        || (((loader != null) && loader.isCancelled()) // cancelled by stopping service
                        || ((expander != null) && expander.isCancelled()))) {
                    
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                    
                    return;
                }
                
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        
                        broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast goes out, so
                        // receivers calling getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                       
                        broadcastIntent.putExtra(FILENAME_PARAM, filename);
                        
                        broadcastIntent.putExtra(PLAYLIST_ID_PARAM,
                                playlist.id);
                        
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // A null playlist here means stale, missing or failed, and STATUS_PARAM
                    // carries which status loadPlaylist recorded.
                    Intent broadcastIntent = new Intent();
                    
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(STATUS_PARAM, this.status.name());
                    broadcastIntent.putExtra(FILENAME_PARAM, filename);
                    
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist held from an earlier load or expand; without
                // one it ends as ERROR_EXPANDING with neither filename nor id.
                Playlist basePlaylist = currentPlaylist;
                
                if (basePlaylist != null) {
                    final String playlistId = basePlaylist.id; 
                    final int filesRes = intent.getIntExtra(FILES_RES_PARAM, 0);
                    final int titlesRes = intent.getIntExtra(TITLES_RES_PARAM, 0);
                    final int descriptionsRes = intent.getIntExtra(DESCRIPTIONS_RES_PARAM, 0);
                    final int trackTypesRes = intent.getIntExtra(TRACK_TYPES_RES_PARAM, 0);
                    final String filename = intent.getStringExtra(FILENAME_PARAM);
                    // Saving needs a non-empty filename and the flag; a null filename passes this
                    // check and is then rejected by savePlaylist.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_PARAM, false);
            
                    Resources resources = null;
        
                    Playlist playlist = null;
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else if (basePlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            
                            if (expander != null) {
                                // The arrays come from the resource ids in the intent;
                                // getStringArray throws Resources.NotFoundException for an id that
                                // does not exist.
                                String[] files = resources.getStringArray(filesRes);
                                String[] titles = resources.getStringArray(titlesRes);
                                String[] descriptions = resources.getStringArray(descriptionsRes);
                                String[] trackTypes = resources.getStringArray(trackTypesRes);
                
                                // All metadata other than id and title is copied from the base
                                // playlist onto the expander.
                                expander.description = basePlaylist.description;
                                expander.author = basePlaylist.author;
                                expander.link = basePlaylist.link;
                                expander.imageUrl = basePlaylist.imageUrl;
                    
                                playlist = expander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expansion is
                    // reported as such even if a playlist was built.
                    if ((expander != null) && expander.isCancelled()) {
                        // playlist expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService receives the base playlist, while currentPlaylist becomes
                        // the expanded one.
                        AudioService.onPlaylistExpanded(basePlaylist);
                        
                        if (playlist != null) {
                            // broadcast that expanded playlist was loaded
                            Intent broadcastIntent = new Intent();
                            
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                           
                            broadcastIntent.putExtra(PLAYLIST_ID_PARAM,
                                    playlist.id);
                            
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                       }
                        
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (SAVE_ACTION.equals(action)) {
                // SAVING is recorded here and again in savePlaylist; a null current playlist ends
                // as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(FILENAME_PARAM);
                
                savePlaylist(playlist, filename);
            }
            else if (CANCEL_ACTION.equals(action)) {
                // cancelling is handled in onStartCommand()
             }
        }
    }

}
