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
 * An IntentService, so LOAD, EXPAND and SAVE intents run one at a time on a single worker thread.
 * CANCEL is acted on in onStartCommand on the main thread. Every status change is also stored in
 * shared preferences, so other components can read it through readStatus without binding to the
 * service.
 */
public class Audio594668_PlaylistManager extends IntentService {
        private static final String PREFS_NAME = "com.mivorio.dev897117.app1034306.Audio594668.PlaylistManager";
        private static final String STATUS_KEY = "STATUS";

        private static final String LOAD_ACTION = "com.mivorio.dev897117.app1034306.Audio594668.PlaylistManager.action.LOAD";
        private static final String EXPAND_ACTION = "com.mivorio.dev897117.app1034306.Audio594668.PlaylistManager.action.EXPAND";
        private static final String SAVE_ACTION = "com.mivorio.dev897117.app1034306.Audio594668.PlaylistManager.action.SAVE";
        private static final String CANCEL_ACTION = "com.mivorio.dev897117.app1034306.Audio594668.PlaylistManager.action.CANCEL";

        private static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";
        private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";
        private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";
        private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";
        private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        private static final String EXTRA_STATUS = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";
        private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";

        private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev897117.app1034306.Audio594668.PlaylistManager.broadcast.PLAYLIST_LOADED";
        private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1034306.Audio594668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1034306.Audio594668.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev897117.app1034306.Audio594668.PlaylistManager.broadcast.PLAYLIST_SAVED";
        private static final String BROADCAST_ERROR = "com.mivorio.dev897117.app1034306.Audio594668.PlaylistManager.broadcast.ERROR";

        // Default maximum age of a loaded playlist file: one day.
        private static final long MAX_DEFAULT_AGE_MILLISECS = 86400000L;

        /**
         * The volatile fields are written on the worker thread and read from the main thread in
         * onStartCommand and onDestroy.
         */
        private volatile Playlist.PlaylistLoader loader;
        /**
         * Set from the main thread by a CANCEL intent. Read on the worker thread between steps.
         */
        private volatile boolean cancelled;
        private LocalBroadcastManager broadcastManager;
        private volatile Playlist.PlaylistExpander expander;
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The current playlist, replaced whenever one is loaded or expanded.
        private static Playlist currentPlaylist;

        public Audio594668_PlaylistManager() {
                super("Audio594668_PlaylistManager");
        }

        /*
         * Returns the prefix shared by the names of this service's actions and broadcasts.
         */
        public static String getPrefix() {
                // Matches the start of every action and broadcast name above. The extra names use
                // a different prefix that lacks the "Audio594668." part, so this prefix does not
                // match them.
                return "com.mivorio.dev897117.app1034306.Audio594668.PlaylistManager.";
        }
        
        static Playlist getCurrentPlaylist() {
                return currentPlaylist;
        }

        static void setCurrentPlaylist(Playlist currentPlaylist) {
                Audio594668_PlaylistManager.currentPlaylist = currentPlaylist;
        }

        /**
         * Creates an intent that, when started, asks the PlaylistManager to load a playlist from the specified file.
         * The playlist is loaded regardless of the file's age.
         *
         * @param context A context from which the PlaylistManager is to be started.
         * @param filename The name of the file from which to load the playlist.
         * @return An intent to load the specified playlist.
         */
        static Intent createLoadIntent(Context context, String filename) {
                Intent intent = new Intent(LOAD_ACTION, null, context, Audio594668_PlaylistManager.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                // A value of 0 turns the age check in loadPlaylist off. An intent with no such
                // extra gets the one-day default instead.
                intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
                return intent;
        }

        /**
         * Returns the current status of the PlaylistManager.
         *
         * @param context A context used to read the stored status.
         * @return The current status of the PlaylistManager.
         */
        static PlaylistStatus readStatus(ContextWrapper context) {
                PlaylistStatus status = PlaylistStatus.UNKNOWN;
                // Reads the value that putStatus writes under the same preferences name and key.
                SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                if ((prefs != null) && prefs.contains(STATUS_KEY)) {
                        // valueOf throws IllegalArgumentException if the stored name is not a
                        // current constant, for example after a constant is renamed.
                        status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
                }
                return status;
        }

        /**
         * Returns true if the PlaylistManager is currently expanding a playlist, i.e. the status is EXPANDING.
         * 
         * @param context A context used to read the stored status.
         */
        static boolean isExpanding(ContextWrapper context) {
                return readStatus(context) == PlaylistStatus.EXPANDING;
        }

        /**
         * Return true if the PlaylistManager is currently loading or expanding a playlist, i.e. the status is LOADING
         * or EXPANDING.
         * 
         * @param context A context used to read the stored status.
         */
        static boolean isLoadingOrExpanding(ContextWrapper context) {
                PlaylistStatus status = readStatus(context);
                return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
        }

        /**
         * Return true if the PlaylistManager is currently saving or expanding a playlist, i.e. the status is SAVING
         * or EXPANDING.
         * 
         * @param context A context used to read the stored status.
         */
        static boolean isSavingOrExpanding(ContextWrapper context) {
                PlaylistStatus status = readStatus(context);
                return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
        }

        @Override
        public void onCreate() {
                super.onCreate();
                // All broadcast methods use this manager, so it must exist before onHandleIntent
                // runs.
                broadcastManager = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public void onDestroy() {
                // Cancel any work still in progress, unless a playlist is being saved.
                if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ((expander != null) && (expander.isRunning() || expander.isPending())) {
                        expander.cancel();
                }
                super.onDestroy();
        }

        /**
         * Loads the specified playlist from file.
         * 
         * @param filename The name of the file.
         * @param maxAgeMillis Maximum acceptable age of the file, in milliseconds, or 0 for no limit.
         * @return  A Playlist, or null. Also returns null if the playlist file is older than maxAgeMillis.
         */
        private Playlist loadPlaylist(String filename, long maxAgeMillis) {
                Playlist playlist = null;
                // Kept in a field so that CANCEL and onDestroy can mark this load as cancelled.
                loader = new Playlist.PlaylistLoader();
                if (loader != null) {
                        try {
                                // The time is taken before opening, so the time spent opening the
                                // file does not count toward its age.
                                long now = System.currentTimeMillis();
                                loader.load(this, filename);
                                // On cancellation the status is left unchanged here, and
                                // onHandleIntent reports CANCELLED_LOADING.
                                if (loader.isCancelled() || loader.hasFailed()) {
                                        if (loader.hasFailed()) {
                                                setStatus(PlaylistStatus.ERROR_LOADING);
                                        }
                                        playlist = null;
                                }
                                else {
                                        boolean needsExpanding = false;
                                        long age = now - loader.timestamp;
                                        if (maxAgeMillis > 0L) {
                                                // A negative age, meaning a timestamp in the future,
                                                // also counts as stale. Example: with maxAgeMillis
                                                // 86400000 and a file written 90000000 ms ago, the
                                                // age exceeds the limit, so the status becomes STALE
                                                // and null is returned without reading the tracks.
                                                needsExpanding = (age < 0L) || (age > maxAgeMillis);
                                        }
                                        if (needsExpanding) {
                                                setStatus(PlaylistStatus.STALE);
                                        }
                                        else {
                                                // AudioService is told about the playlist here,
                                                // before onHandleIntent checks for cancellation and
                                                // broadcasts.
                                                playlist = loader.read(this);
                                                setStatus(PlaylistStatus.FRESH);
                                                AudioService.onPlaylistLoaded(playlist);
                                        }
                                }
                        }
                        catch (FileNotFoundException e) {
                                playlist = null;
                                setStatus(PlaylistStatus.NOT_FOUND);
                        }
                        catch (IOException e) {
                                e.printStackTrace();
                                playlist = null;
                                setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                }
                return playlist;
        }

        /**
         * Saves the specified playlist to the specified file.
         * 
         * @param playlist A playlist to be saved.
         * @param filename  The name of the file to which to save the playlist.
         */
        private void savePlaylist(Playlist playlist, String filename) {
                // A null or empty playlist or filename is reported as ERROR_SAVING without
                // touching any file.
                if ((playlist == null) || (filename == null) || "".equals(filename)) {
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(filename, null);
                        return;
                }
                setStatus(PlaylistStatus.SAVING);
                // Replaces any loader left from loading. onDestroy relies on the SAVING status to
                // avoid cancelling this one.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                        try {
                                loader.save(this, filename);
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
         * Sets the status of the playlist manager. The status is also stored in the shared preferences so that it can be read from other components.
         * 
         * @param newStatus A new status value.
         */
        private void setStatus(PlaylistStatus newStatus) {
                // The field is set first so that broadcastError and broadcastPlaylistNotLoaded,
                // which read it, report this value.
                status = newStatus;
                putStatus(STATUS_KEY, status);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
                if (intent != null) {
                        String action = intent.getAction();
                        // This runs on the main thread as soon as the intent arrives, not after
                        // the queued work. That lets it reach a load or expansion already running
                        // on the worker thread.
                        if (CANCEL_ACTION.equals(action)) {
                                cancelled = true;
                                if (loader != null) {
                                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                                }
                                if (expander != null) {
                                        expander.cancel();
                                }
                                stopSelf();
                        }
                }
                // The CANCEL intent is still queued here. onHandleIntent ignores it when it comes
                // up.
                return super.onStartCommand(intent, flags, startId);
        }

        @Override
        protected void onHandleIntent(Intent intent) {
                if (intent != null) {
                        final String action = intent.getAction();
                        if (LOAD_ACTION.equals(action)) {
                                setStatus(PlaylistStatus.LOADING);
                                String filename = intent.getStringExtra(EXTRA_FILENAME);
                                // Intents made by createLoadIntent always carry 0 here, so the
                                // one-day default applies only to intents built elsewhere.
                                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_DEFAULT_AGE_MILLISECS);
                                Playlist playlist;
                                if ((filename == null) || "".equals(filename)) {
                                        setStatus(PlaylistStatus.ERROR_LOADING);
                                        broadcastError(filename, null);
                                        return;
                                }
                                else {
                                        playlist = loadPlaylist(filename, maxAgeMillis);
                                }
                                // && binds tighter than ||, so any one of the three cancellation
                                // signs is enough. Cancellation wins even if a playlist was
                                // loaded.
                                if (cancelled || (loader != null) && loader.isCancelled() || (expander != null) && expander.isCancelled()) {
                                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                                        broadcastError(filename, null);
                                        return;
                                }
                                else if (playlist != null) {
                                        // Load was successful.
                                        broadcastPlaylistLoaded(filename, playlist);
                                }
                                else {
                                        broadcastPlaylistNotLoaded(filename);
                                }
                        }
                        else if (EXPAND_ACTION.equals(action)) {
                                setStatus(PlaylistStatus.EXPANDING);
                                // Taken into a local copy because the static field can be replaced
                                // while the expansion runs.
                                final Playlist template = currentPlaylist;
                                if (template == null) {
                                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                                        broadcastError(null, null);
                                        return;
                                }
                                final String templateId = template.id;
                                // Each of these four ids defaults to 0, which is never a valid
                                // resource id. getStringArray throws Resources.NotFoundException
                                // for it, so all four extras must be supplied.
                                final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                                final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                                final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                                final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                                // An empty filename turns saving off. A null filename still passes
                                // this check, and savePlaylist then reports it as ERROR_SAVING.
                                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                                Playlist playlist = null;

                                if (cancelled) {
                                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                        broadcastError(null, template.id);
                                        return;
                                }
                                else {
                                        final Resources res = getResources();
                                        final String[] files;
                                        final String[] titles;
                                        final String[] descriptions;
                                        final String[] trackTypes;
                                        if (res != null) {
                                                // Stored in the field so that CANCEL and onDestroy
                                                // can cancel this expansion.
                                                this.expander = new Playlist.PlaylistExpander(template.id, template.title);
                                                if (this.expander != null) {
                                                        files = res.getStringArray(filesArrayResId);
                                                        titles = res.getStringArray(titlesArrayResId);
                                                        descriptions = res.getStringArray(descriptionsArrayResId);
                                                        trackTypes = res.getStringArray(trackTypesArrayResId);
                                                        this.expander.author = template.author;
                                                        this.expander.description = template.description;
                                                        this.expander.link = template.link;
                                                        this.expander.imageUrl = template.imageUrl;
                                                        playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                                                }
                                        }
                                }
                                // A cancellation during building wins over a playlist that was
                                // built.
                                if ((expander != null) && expander.isCancelled()) {
                                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                        broadcastError(null, template.id);
                                        return;
                                }
                                else if (playlist != null) {
                                        setStatus(PlaylistStatus.EXPANDED);
                                        // AudioService receives the template. currentPlaylist
                                        // still holds the template at this point, because the next
                                        // call replaces it with the expanded playlist.
                                        AudioService.onPlaylistExpanded(template);
                                        broadcastPlaylistExpanded(playlist);
                                        if (saveAfterExpanding) {
                                                // Runs only after the expanded playlist has been
                                                // broadcast and made current.
                                                savePlaylist(playlist, filename);
                                        }
                                }
                                else {
                                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                                        broadcastError(null, templateId);
                                }
                        }
                        else if (SAVE_ACTION.equals(action)) {
                                setStatus(PlaylistStatus.SAVING);
                                // Saves whatever is current at this moment. If it is null, the
                                // result is ERROR_SAVING.
                                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                        }
                        else if (CANCEL_ACTION.equals(action)) {
                                // Already handled in onStartCommand.
                                
                        }
                }
        }

        /**
         * Broadcasts a message that a playlist has been expanded. The message includes the playlist's ID, allowing
         * listeners to identify the playlist whose expansion completed.
         * 
         * @param template The expanded playlist.
         */
        private void broadcastPlaylistExpanded(Playlist template) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static field is set before sending, so receivers calling getCurrentPlaylist
                // already see the expanded playlist.
                this.currentPlaylist = template;
                intent.putExtra(EXTRA_PLAYLIST_ID, template.id);
                broadcastManager.sendBroadcast(intent);
        }

        /**
         * Broadcasts a message that a playlist has been saved.
         * 
         * @param filename The name of the saved playlist.
         */
        private void broadcastPlaylistSaved(String filename) {
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
        }

        /**
         * Broadcasts an error message during playlist manipulation.
         * 
         * @param filename The name of the file being loaded or saved, if any.
         * @param templateId The ID of a playlist, if any.
         */
        private void broadcastError(String filename, String templateId) {
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_ERROR);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Receivers learn the reason from the status name, so setStatus must be called
                // before this method.
                intent.putExtra(EXTRA_STATUS, status.name());
                if (filename != null) {
                        intent.putExtra(EXTRA_FILENAME, filename);
                }
                if (templateId != null) {
                        intent.putExtra(EXTRA_PLAYLIST_ID, templateId);
                }
                broadcastManager.sendBroadcast(intent);
        }

        /**
         * Broadcasts a message that a playlist has been loaded.
         * 
         * @param filename The name of the file the playlist was loaded from.
         * @param playlist A loaded playlist.
         */
        private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static field is set before sending, so receivers calling getCurrentPlaylist
                // already see this playlist.
                this.currentPlaylist = playlist;
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(intent);
        }
        
        /**
         * Broadcasts a message that a playlist has not been loaded.
         * 
         * @param filename The name of the file that could not be loaded.
         */
        private void broadcastPlaylistNotLoaded(String filename) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status, such as STALE, NOT_FOUND or ERROR_LOADING, tells receivers why
                // nothing was loaded.
                intent.putExtra(EXTRA_STATUS, status.name());
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
        }

        /**
         * Puts the current state to the shared preferences so that other components will be able to know what the PlaylistManager is doing.
         * 
         * @param key A string key name under which to store the value.
         * @param value A PlaylistStatus value.
         */
        private void putStatus(String key, PlaylistStatus value) {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                if (prefs != null) {
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        if (prefsEditor != null) {
                                prefsEditor.putString(key, value.name());
                                // commit() writes synchronously, so a readStatus call made right
                                // after this sees the new value. It runs on the calling thread.
                                prefsEditor.commit();
                        }
                }
        }
}
