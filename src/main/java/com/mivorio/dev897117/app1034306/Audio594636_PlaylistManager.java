/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each result through LocalBroadcastManager. Each step records a
 * PlaylistStatus both in a volatile field and in shared preferences, which the static readStatus
 * helpers read. The static currentPlaylist links the actions: a load or an expand replaces it,
 * while expand and save read it, so a playlist must be loaded or set with setCurrentPlaylist
 * before either of those runs. A cancel request is caught in onStartCommand on the main thread,
 * which flags the loader and expander that the worker thread checks.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio594636_PlaylistManager extends IntentService {

    /**
     * Actions handled by onHandleIntent; ACTION_CANCEL is also acted on in onStartCommand, because
     * the queue would reach it only after the running request finishes.
     */
    public static final String ACTION_CANCEL="com.mivorio.dev897117.app1034306.Audio594636.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND="com.mivorio.dev897117.app1034306.Audio594636.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD="com.mivorio.dev897117.app1034306.Audio594636.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE="com.mivorio.dev897117.app1034306.Audio594636.PlaylistManager.action.SAVE";
    /**
     * Broadcasts go only through the local broadcast manager, so receivers must register with
     * LocalBroadcastManager to see them; each carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ERROR="com.mivorio.dev897117.app1034306.Audio594636.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED="com.mivorio.dev897117.app1034306.Audio594636.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED="com.mivorio.dev897117.app1034306.Audio594636.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED="com.mivorio.dev897117.app1034306.Audio594636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED="com.mivorio.dev897117.app1034306.Audio594636.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_FILENAME="com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID="com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID="com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID="com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID="com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A long; zero or less turns off the age check, and a load intent without it gets a 24 hour
     * limit.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS="com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID="com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Ignored when EXTRA_FILENAME is an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING="com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS="com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";
    /**
     * Static, so it outlives each service instance; it is set after a successful load or expand
     * and read by expand and save.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Every change is also written to shared preferences by setStatus, so the static readStatus
     * helpers can read it without an instance.
     */
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy cancel it from the main thread while
     * onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Holds either the loading loader or, during a save, a loader wrapping the playlist being
     * saved, so a cancel reaches whichever is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a cancel request and never cleared in this class, so it stays true for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled;

    public Audio594636_PlaylistManager() {
        super("Audio594636_PlaylistManager");
    }

    /**
     * A max age of 0 skips the staleness test in loadPlaylist, so a saved copy of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent=new Intent(ACTION_LOAD, null, context, Audio594636_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent i=new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName!=null) i.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId!=null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent i=new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Must use the same preferences file and key as saveStatusPref; valueOf throws
     * IllegalArgumentException if the stored string is not a constant name. The value is the last
     * one written, not proof that work is running.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retval=PlaylistStatus.UNKNOWN;
        SharedPreferences prefs=context.getSharedPreferences("com.mivorio.dev897117.app1034306.Audio594636.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs!=null && prefs.contains("STATUS")) {
            retval=PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return retval;
    }

    public static String getPrefix() {
        return "com.mivorio.dev897117.app1034306.Audio594636.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context)==PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status=readStatus(context);
        return (status==PlaylistStatus.LOADING) || (status==PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status=readStatus(context);
        return (status==PlaylistStatus.SAVING) || (status==PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null on cancel, loader failure, staleness, a missing file or an I/O error. Status
     * records STALE, NOT_FOUND or ERROR_LOADING; on cancel it is left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist=null;
        // Kept in the field before loading so a cancel from the main thread can mark it.
        this.loader=new Playlist.PlaylistLoader();
        if (loader==null) {
            return playlist;
        }
        try {
            // Taken before load, so age is measured from the start of the request.
            long now=System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            //After we loaded the playlist, check to see if its too old.
            long age=now-loader.timestamp;
            if ((maxAgeMillis>0) && ((age < 0) || (age > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            //If it isn't too old, take the loaded playlist.
            playlist=loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before onHandleIntent stores it in
            // currentPlaylist and broadcasts.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager=LocalBroadcastManager.getInstance(this);
    }

    /**
     * If this is destroyed, cancel any currently running operations.
     */
    @Override
    public void onDestroy() {
        // During a save the loader is left running so the file is finished, but the expander is
        // cancelled in every status.
        if (status!=PlaylistStatus.SAVING) {//If we're currently saving, go ahead and finish.
            if (loader!=null) {
                if (loader.isPending() || loader.isRunning()) loader.state=
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander!=null) {
            if (expander.isPending() || expander.isRunning()) expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent!=null) {
            final String action=intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename=intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24L*60L*60L*1000L is 86,400,000 ms and applies only when the
                // extra is absent; createLoadIntent always puts 0.
                final long maxAge=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);
                // An empty or null name fails at once with ERROR_LOADING, without creating a
                // loader.
                if ((filename==null)||"".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist=loadPlaylist(filename, maxAge);
                // Any cancel flag overrides the outcome: CANCELLED_LOADING replaces whatever
                // status loadPlaylist left, and no playlist is stored even if one was read.
                if (cancelled || ((loader!=null)&&loader.isCancelled()) || ((expander!=null)&&expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist!=null) {
                        if (playlist!=null) {
                            Intent i=new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist=playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent i=new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist md=null;
                int filesResId, titlesResId, descriptionsResId, trackInfoTypesResId;
                String filename;
                boolean saveAfterExpanding;
                // A local copy, so a setCurrentPlaylist call during expansion does not change
                // which playlist is expanded.
                Playlist playlistToExpand=currentPlaylist;
                String id=null;
                if (playlistToExpand!=null) {
                    id=playlistToExpand.id;
                    // All four ids must name string-array resources; a missing extra gives 0, and
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist.
                    filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackInfoTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename=intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still lets the flag be true; savePlaylist then rejects it
                    // and reports ERROR_SAVING.
                    saveAfterExpanding="".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistToExpand.id);
                        return;
                    } else if (playlistToExpand!=null) {
                        Resources res=getResources();
                        if (res!=null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            expander=new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander!=null) {
                                final String[] fileNames=res.getStringArray(filesResId);
                                final String[] titles=res.getStringArray(titlesResId);
                                final String[] descriptions=res.getStringArray(descriptionsResId);
                                final String[] types=res.getStringArray(trackInfoTypesResId);
                                // Copies the source playlist's metadata so the built playlist
                                // keeps it.
                                expander.description=playlistToExpand.description;
                                expander.imageUrl =playlistToExpand.imageUrl;
                                expander.author =playlistToExpand.author;
                                expander.link =playlistToExpand.link;
                                md=expander.expand(fileNames, titles, descriptions,
                                        types).build();
                            }
                        }
                    }
                    // Cancellation is checked only after expand returns, so a cancelled run
                    // reports CANCELLED_EXPANDING with the original id even if it built a
                    // playlist.
                    if (expander!=null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,id);
                        return;
                    }
                    if (md!=null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion; the
                        // expanded one goes to currentPlaylist and the broadcast.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if (md!=null) {
                            Intent i=new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist=md;
                            i.putExtra(EXTRA_PLAYLIST_ID, md.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // The save runs on this same worker thread, so status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(md, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,id);
                        return;
                    }
                } else {
                    // Reached when no playlist is current; the error broadcast carries no playlist
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,id);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String filename=intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //Nothing to do here; onStartCommand has already flagged the running operations as cancelled.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before onHandleIntent, which is why
        // cancel can stop work that is already running.
        if (intent!=null) {
            String action=intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled=true;
                if (loader!=null) loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander!=null) expander.cancel();
                // Stops the service, which runs onDestroy; the cancel intent itself still goes to
                // the queue below.
                stopSelf();
            }
        }
        //Let IntentService queue the intent as usual.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves the playlist to the given filename.
     *
     * @param pl is the playlist to save
     * @param filename is the filename to which the playlist will be saved.
     */
    private void savePlaylist(Playlist pl, String filename) {
        // Reaching the end without the early return, because of bad input or an IOException, gives
        // ERROR_SAVING and an error broadcast.
        if ((pl!=null)&&(filename!=null)&&!"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field points cancel at this save; onDestroy skips it while status is
            // SAVING.
            loader=new Playlist.PlaylistLoader(pl);
            if (loader==null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes with commit, which returns only after the change is stored, so readStatus sees the
     * status right after setStatus.
     */
    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs=getSharedPreferences("com.mivorio.dev897117.app1034306.Audio594636.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor editor=prefs.edit();
            if (editor!=null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist=playlist;
    }

    /**
     * The field feeds the EXTRA_STATUS of later broadcasts; the preference serves the static
     * helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status=status;
        saveStatusPref("STATUS", status);
    }

}
