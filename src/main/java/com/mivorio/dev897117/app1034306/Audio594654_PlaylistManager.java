/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step reports progress through setStatus. That
 * method keeps the status in a volatile field and also writes it to private shared preferences, so
 * static helpers such as readStatus and isLoadingOrExpanding can check it without a service
 * instance. Results and failures go out as local broadcasts that carry the filename, playlist id
 * or status name as extras. A loaded or expanded playlist is kept in a static field, and EXPAND
 * and SAVE work on whatever that field holds. A CANCEL intent is acted on in onStartCommand on the
 * main thread, so it can reach a loader or expander while another intent is still being handled.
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

public class Audio594654_PlaylistManager extends IntentService {
    /**
     * Holds the last value passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it to report which state the work ended in.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing here clears it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy cancel the current loader and expander from
     * the main thread while the worker thread uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio594654_PlaylistManager() {
        super("Audio594654_PlaylistManager");
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
     * or failed. After a cancel the caller's LOADING status is left as it is.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // The field is replaced before loading, so a CANCEL that arrives during load marks this
        // loader and not an older one.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus status;
            try {
                // The time is taken before load runs, so the time spent reading the file is not
                // added to the age.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if ((!this.loader.isCancelled()) && (!this.loader.hasFailed())) {
                    // With maxAgeMillis 86400000 and timestamp 25 hours before now, age is
                    // 90000000 and the result is STALE. A negative age is stale too. Zero or less
                    // disables the check.
                    final long age = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // The playlist is read only after the age check passes, so a stale file is
                    // never parsed.
                    playlist = this.loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist and
                    // broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (!this.loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }

    /**
     * Reads the name that saveStatus stored under "STATUS" in the same preferences file. Returns
     * UNKNOWN when no status has been saved yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev897117.app1034306.Audio594654.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Action names are built from this prefix. For example, LOAD is getPrefix() + "action.LOAD",
     * which is matched in onHandleIntent and createLoadIntent.
     */
    public static String getPrefix() {
        return "com.mivorio.dev897117.app1034306.Audio594654.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio594654_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save each end in
     * ERROR_SAVING and an error broadcast. That broadcast includes the filename only when it is
     * non-null.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean ok = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced with one wrapping the playlist, and onDestroy leaves it
            // running while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    ok = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first and then written to preferences, so this instance and the static
     * readers see the same state.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent i = new Intent();
        i.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev897117.app1034306.Audio594654.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns and the work goes on.
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the stored status and not the field, so any ContextWrapper can use them
     * without a running service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent i = new Intent();
        i.setAction(getPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name lets receivers tell which step failed, for example ERROR_SAVING
        // or CANCELLED_LOADING.
        i.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) i.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) i.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager, so no work may run before onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is not cancelled, so a write in progress can finish. The
        // expander is cancelled in either case.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (loader.isRunning() || loader.isPending())) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME");
                // The default is 24 hours when the extra is absent. createLoadIntent passes 0,
                // which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000 /*24 hrs*/);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel is checked after loading and takes precedence over any result.
                    // loadPlaylist leaves LOADING in place after a cancel, so the status is set
                    // here.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is updated before sending, so receivers that
                            // call getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            i.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
                            i.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // This is reached with a null playlist and no cancel. The status extra is
                        // whatever loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent i = new Intent();
                        i.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(i);
                    }
                }
            } else if ((getPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist already in the static field, from a LOAD or
                // setCurrentPlaylist. Without one it ends in ERROR_EXPANDING with no ids.
                final Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each id names a string array resource, and the four arrays are passed to
                    // expand in this order.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag set and a filename other than "". A null filename
                    // passes this test, but savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that came before this point stops the work before any resources are
                    // read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before expand runs, so a CANCEL
                            // during expansion reaches it.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander playlistExpander = this.expander;
                                // The id and title go to the constructor, and the other metadata
                                // is copied from the source playlist.
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.author = playlist.author;
                                playlistExpander.link = playlist.link;
                                playlistExpander.description = playlist.description;
                                newPlaylist = playlistExpander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                    // A cancel during expand takes precedence over a built playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        //Send to AudioService
                        AudioService.onPlaylistExpanded(playlist);

                        if (newPlaylist != null) {
                            final Intent i = new Intent();
                            i.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            i.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            this.broadcastManager.sendBroadcast(i);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever the static field holds. If it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME"));
            } else if ((getPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so it can mark work already
        // running. The CANCEL intent is still handed to super, and onHandleIntent ignores it.
        if (intent != null && (getPrefix() + "action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null) this.expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A maximum age of 0 turns off the staleness check, so the file loads whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(getPrefix() + "action.LOAD", null,
                context, Audio594654_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist stores a value.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
