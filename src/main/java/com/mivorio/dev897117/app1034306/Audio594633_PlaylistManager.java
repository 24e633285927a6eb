/*
 * Runs playlist work on the IntentService worker thread. Load, expand, save and cancel requests
 * arrive as intents, and results go out as local broadcasts. Each step records a PlaylistStatus in
 * the volatile status field and, through setStatus, in private SharedPreferences, so other
 * components can poll it with readStatus and the is...() helpers. The last loaded or expanded
 * playlist sits in a static field shared with getCurrentPlaylist and setCurrentPlaylist, so EXPAND
 * and SAVE need a prior load or set. Cancel is caught in onStartCommand on the main thread, which
 * flags the active loader and expander and calls stopSelf; queued work checks those flags
 * afterwards.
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

public class Audio594633_PlaylistManager extends IntentService {
    /**
     * Preference file that holds only the status string; getPrefix builds on this name.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev897117.app1034306.Audio594633.PlaylistManager";
    /**
     * Key under which setStatus stores the enum name and readStatus parses it back.
     */
    public static final String PREFKEY_STATUS = "STATUS";

    protected static final String ACTION_LOAD = "com.mivorio.dev897117.app1034306.Audio594633.PlaylistManager.action.LOAD";
    protected static final String ACTION_EXPAND = "com.mivorio.dev897117.app1034306.Audio594633.PlaylistManager.action.EXPAND";
    protected static final String ACTION_SAVE = "com.mivorio.dev897117.app1034306.Audio594633.PlaylistManager.action.SAVE";
    protected static final String ACTION_CANCEL = "com.mivorio.dev897117.app1034306.Audio594633.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev897117.app1034306.Audio594633.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1034306.Audio594633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev897117.app1034306.Audio594633.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1034306.Audio594633.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev897117.app1034306.Audio594633.PlaylistManager.broadcast.ERROR";
    protected static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";
    /**
     * Used only when a load intent lacks the max-age extra: 86400000 ms is 24 hours.
     * createLoadIntent always passes 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it survives between service instances, since an IntentService stops itself once
     * its queue is empty.
     */
    private static Playlist loadedPlaylist;
    /**
     * These fields are written on the worker thread and read or changed by onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared within this instance.
     */
    private volatile boolean cancelled;

    public Audio594633_PlaylistManager() {
        super("Audio594633_PlaylistManager");
    }

    /**
     * Max age 0 disables the staleness check in loadPlaylist, so the file is read however old it
     * is.
     */
    static Intent createLoadIntent(Context context, String aFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio594633_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, aFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the read is cancelled, fails, finds no file or finds a stale one; status
     * records which. Example: max age 86400000 and a timestamp 90000000 ms before now gives
     * fileAgeMillisecs 90000000 > 86400000, so STALE and nothing is read. A timestamp after now
     * gives a negative age, which is also STALE while max age is above 0.
     */
    private Playlist loadPlaylist(String aFilename, @SuppressWarnings("SameParameterValue") long aMaxAgeMilliSecs) {
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can mark it cancelled while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load so the age is measured from the start of the request.
                long now = System.currentTimeMillis();
                loader.load(this, aFilename);
                // A cancelled read returns null without changing status, which stays LOADING; a
                // failed read sets ERROR_LOADING.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // loader.timestamp is read only after load has returned.
                    long fileAgeMillisecs = now - loader.timestamp;
                    if (aMaxAgeMilliSecs > 0
                            && (fileAgeMillisecs < 0 ||
                            fileAgeMillisecs > aMaxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper aReadingContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                aReadingContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREFKEY_STATUS)) {
                String statusName = preferences.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    public static String getPrefix() { return PREFERENCES_NAME + "."; }

    /**
     * Supplies the playlist that later EXPAND and SAVE intents work on.
     */
    static void setCurrentPlaylist(Playlist aPlaylist) { loadedPlaylist = aPlaylist; }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
     * Otherwise the status moves SAVING, then SAVED with a SAVED broadcast, or ERROR_SAVING if the
     * write throws IOException.
     */
    private void savePlaylist(Playlist aPlaylist, String aFilename) {
        if (aPlaylist == null || aFilename == null || "".equals(aFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(aFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so a CANCEL can still mark it; onDestroy leaves it alone while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(aPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, aFilename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(aFilename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(aFilename, null);
                }
            }
        }
    }

    /**
     * Field and preference change together, so a status set here is what readStatus on another
     * component returns.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        writeStatus(PREFKEY_STATUS, status);
    }

    private void sendPlaylistSaved(String aFilename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, aFilename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void writeStatus(String aKey, PlaylistStatus aStatus) {
        SharedPreferences sharedPrefs =
            getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(aKey, aStatus.name());
                // commit writes synchronously on this thread, so the stored status is current once
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name so receivers can tell causes apart; filename and id
     * are added only when non-null.
     */
    private void sendError(String aFilename, String aPlaylistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (aFilename != null) {
            broadcast.putExtra(EXTRA_FILENAME, aFilename);
        }
        if (aPlaylistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() { return loadedPlaylist; }

    /**
     * These helpers read the persisted status, not the field, so callers without the service
     * instance can use them.
     */
    static boolean isExpanding(ContextWrapper aContext) {
        PlaylistStatus status = readStatus(aContext);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper aContext) {
        PlaylistStatus status = readStatus(aContext);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper aContext) {
        PlaylistStatus status = readStatus(aContext);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a pending or running load is only flagged
        // CANCELLED, not interrupted.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status is.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() ||
                    playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so a bad request shows
                // LOADING briefly, then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the 24-hour default.
                final long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancel from any source is reported as CANCELLED_LOADING even if a playlist
                    // was read; that playlist is then not stored.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before broadcasting so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                loadedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status explains the failure: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the last load or setCurrentPlaylist left. Without a
                // playlist the result is ERROR_EXPANDING with no ids.
                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Absent ids default to 0, which is never a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                    // A null filename still passes the empty check, because !"".equals(null) is
                    // true; savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // Checked before reading resources; a cancel that came earlier ends the intent
                    // here with CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so a CANCEL or onDestroy can stop it
                            // mid-expansion. The description, link, author and imageUrl of the
                            // source playlist are copied onto it.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files =
                                    res.getStringArray(filesResId);
                                String[] titles =
                                    res.getStringArray(titlesResId);
                                String[] descriptions =
                                    res.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                    res.getStringArray(trackTypesResId);
                                playlistExpander.description =
                                    playlist.description;
                                playlistExpander.link =
                                    playlist.link;
                                playlistExpander.author =
                                    playlist.author;
                                playlistExpander.imageUrl =
                                    playlist.imageUrl;
                                expandedPlaylist = playlistExpander.expand(
                                    files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion wins even if expand produced a playlist, which is
                    // then discarded.
                    if (playlistExpander != null &&
                            playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = expandedPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // The save runs after the EXPANDED broadcast, so receivers hear of
                            // expansion before the status moves to SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist,
                                    filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; with no loaded playlist it ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @SuppressWarnings({"JavadocReference", "deprecation"})
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the work already running on the worker thread. The intent is still queued by super, and
        // onHandleIntent ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
