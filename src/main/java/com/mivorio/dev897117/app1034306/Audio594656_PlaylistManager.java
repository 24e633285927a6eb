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

/** {@link android.app.IntentService} to load, expand, and save playlists. */
public class Audio594656_PlaylistManager extends IntentService {
  /** Action to trigger loading of a playlist from a local file. */
  private static final String ACTION_LOAD =
      getPrefix() + "action.LOAD";

  /** Action to trigger expansion of last loaded playlist. */
  private static final String ACTION_EXPAND =
      getPrefix() + "action.EXPAND";

  /** Action to trigger saving of last loaded or expanded playlist to a local file. */
  private static final String ACTION_SAVE =
      getPrefix() + "action.SAVE";

  /** Action to cancel loading or expansion. */
  private static final String ACTION_CANCEL =
      getPrefix() + "action.CANCEL";

  /** Extra containing filename to use when loading or saving a playlist. */
  private static final String EXTRA_FILENAME =
      "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME";

  /** Extra containing res ID of string array with file names for playlist to expand. */
  private static final String EXTRA_FILES_RES_ID =
      "com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID";

  /** Extra containing res ID of string array with titles for playlist to expand. */
  private static final String EXTRA_TITLES_RES_ID =
      "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID";

  /** Extra containing res ID of string array with descriptions for playlist to expand. */
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  /** Extra containing res ID of string array with track types for playlist to expand. */
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * Extra containing the maximum age of a saved playlist for it to be loaded.
   *
   * Note that using a value of zero means that a saved playlist will always be loaded regardless
   * of its age.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /** Extra containing a Boolean indicating to save playlist after expanding it. */
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /** Broadcast with file name and ID of playlist that was loaded. */
  private static final String BROADCAST_PLAYLIST_LOADED =
      getPrefix() + "broadcast.PLAYLIST_LOADED";

  /** Broadcast with status and file name of playlist that could not be loaded. */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

  /** Broadcast with ID of playlist that was expanded. */
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      getPrefix() + "broadcast.PLAYLIST_EXPANDED";

  /** Broadcast with file name of playlist that was saved. */
  private static final String BROADCAST_PLAYLIST_SAVED =
      getPrefix() + "broadcast.PLAYLIST_SAVED";

  /** Broadcast if an error was raised. */
  private static final String BROADCAST_ERROR =
      getPrefix() + "broadcast.ERROR";

  /**
   * Extra containing name of {@link PlaylistStatus} that describes status of operation such as
   * loading, loaded, error loading, etc.
   */
  private static final String EXTRA_STATUS =
      "com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS";

  /**
   * Extra containing ID of {@link Playlist} for broadcast result if it is currently loaded or
   * expanded.
   */
  private static final String EXTRA_PLAYLIST_ID =
      "com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID";

  /** Broadcast manager to send local broadcasts. */
  private LocalBroadcastManager broadcastManager;

  /** Status of the current operation. */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Written on the main thread by onStartCommand and onDestroy and read on the worker thread in
   * onHandleIntent, so each write must be visible across threads.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;

  /** Last {@link Playlist} that was loaded or expanded. */
  private static Playlist lastPlaylist;

  /**
   * Creates {@link Intent} to trigger an {@link #ACTION_LOAD}.
   *
   * @param fileName Name of file to load from internal storage that contains a playlist.
   * @return Intent that can be used to trigger an {@link #ACTION_LOAD}.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    // Explicit component, so only this service receives it; the action picks the branch in
    // onHandleIntent.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio594656_PlaylistManager.class);

    intent.putExtra(EXTRA_FILENAME, fileName);
    // Zero turns off the age check so any saved copy loads; without this extra onHandleIntent
    // falls back to a 24 hour limit.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  /**
   * Creates a new PlaylistManager.
   */
  public Audio594656_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio594656_PlaylistManager");
  }

  /**
   * Loads a saved playlist from a file in internal storage.
   *
   * @param fileName name of file to load
   * @param maxAge maximum age in milliseconds of the saved playlist, or zero for no limit
   * @return loaded playlist, or null if it was not loaded
   */
  private Playlist loadPlaylist(String fileName, long maxAge) {
    // Make a new loader for it.
    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      Playlist playlist = null;

      try {
        // Time is taken before opening, so the time spent opening the file does not add to the
        // age.
        long now = System.currentTimeMillis();

        loader.load(this, fileName);

        // A cancelled open returns null without throwing and leaves the status as the caller set
        // it; a failed one sets ERROR_LOADING.
        if (!(loader.isCancelled() || loader.hasFailed())) {
          long age = now - loader.timestamp;

          // With a limit set, a timestamp in the future (negative age) also counts as stale.
          // Example: maxAge 86400000 and a file saved 25 hours ago gives age 90000000, so it is
          // STALE and null is returned.
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.read(this);

            setStatus(PlaylistStatus.FRESH);

            // Remember playlist.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException ex) {
        // A missing file is kept apart from read errors; the NOT_LOADED broadcast carries this
        // status name.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }

      return playlist;
    } else {
      return null;
    }
  }

  /** @return PlaylistStatus of last operation. */
  static PlaylistStatus readStatus(ContextWrapper context) {
    // Returned when no status has been stored yet.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // File name and "STATUS" key must match putStatus.
    SharedPreferences prefs = context.getSharedPreferences(
        "com.mivorio.dev897117.app1034306.Audio594656.PlaylistManager", Context.MODE_PRIVATE);

    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        // The stored string must name a PlaylistStatus constant, because valueOf throws for any
        // other value, including names of renamed constants.
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }

  /**
   * @return prefix used by the actions and broadcasts of PlaylistManager class.
   */
  public static String getPrefix() {
    // Actions and broadcasts are built from this prefix; extras use their own literal prefix, so
    // receivers must use both exactly.
    return "com.mivorio.dev897117.app1034306.Audio594656.PlaylistManager.";
  }

  /** Sets the {@link Playlist} that was last loaded or expanded. */
  static void setCurrentPlaylist(Playlist playlist) {
    // Static, so it outlives any one service instance but not the process.
    lastPlaylist = playlist;
  }

  /** @return {@link Playlist} that was last loaded or expanded. */
  static Playlist getCurrentPlaylist() {
    return lastPlaylist;
  }

  /** @return true if a playlist is currently being expanded. */
  static boolean isExpanding(ContextWrapper context) {
    // Reads the stored status, so this works even when no service instance is running.
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /** @return true if a playlist is currently being loaded or expanded. */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);

    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /** @return true if a playlist is currently being saved or expanded. */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);

    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Saves a playlist to a file in internal storage.
   *
   * @param playlist {@link Playlist} to save.
   * @param fileName name of file where playlist will be saved.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    // If no playlist or filename was specified then we can't do anything but raise an error that
    // it could not be saved.
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      // Update status.
      setStatus(PlaylistStatus.SAVING);

      // Create a new loader for playlist.
      loader = new Playlist.PlaylistLoader(playlist);

      // Save playlist data to internal storage.
      if (loader != null) {
        try {
          loader.save(this, fileName);

          // Playlist was saved. Update status and raise a broadcast.
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(fileName);

          // Returning here skips the ERROR_SAVING path below.
          return; // Saved successfully.
        } catch (IOException ex) {
          // Ignore exception, result will be ERROR_SAVING.
          ex.printStackTrace();
        }
      }
    }

    // Raise an error that playlist could not be saved.
    setStatus(PlaylistStatus.ERROR_SAVING);
    // fileName may be null here; broadcastError then leaves the extra out.
    broadcastError(fileName, null);
  }

  private void setStatus(PlaylistStatus status) {
    // Kept in memory for broadcastError and onDestroy, and stored so the static queries can read
    // it.
    this.status = status;
    putStatus("STATUS", status);
  }

  private void broadcastSaved(String fileName) {
    Intent intent = new Intent();

    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(EXTRA_FILENAME, fileName);

    broadcastManager.sendBroadcast(intent);
  }

  private void putStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(
        "com.mivorio.dev897117.app1034306.Audio594656.PlaylistManager", Context.MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString(key, status.name());
        // Synchronous write, so the status is stored before the broadcast that follows; receivers
        // calling readStatus see it.
        editor.commit();
      }
    }
  }

  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();

    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reports the current field, so setStatus must run before broadcastError.
    intent.putExtra(EXTRA_STATUS, status.name());

    if (fileName != null) {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }

    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Get manager to send local broadcasts
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // If loader is active and we are not saving then tell it to cancel.
    if (status != PlaylistStatus.SAVING && loader != null
        && (loader.isPending() || loader.isRunning())) {
      // A loader used for saving is left alone; only an active load is marked cancelled.
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    // Tell expander to stop.
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    // Called after the loader and expander are signalled.
    super.onDestroy();
  }

  /**
   * Invoked on the worker thread to process requests to load, expand or save a playlist.
   */
  @Override protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();

      // Load a saved playlist.
      if (ACTION_LOAD.equals(action)) {
        // Stored before the filename check so isLoadingOrExpanding reports true for the whole
        // load.
        setStatus(PlaylistStatus.LOADING);

        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Default 24L * 60 * 60 * 1000 = 86400000 ms applies only when the extra is absent.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

        // No filename specified?
        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        } else {
          // Load playlist from local file.
          Playlist playlist = loadPlaylist(fileName, maxAge);

          // Not cancelled? Broadcast whether the playlist was loaded.
          if (!cancelled && (loader == null || !loader.isCancelled()) &&
              (expander == null || !expander.isCancelled())) {
            if (playlist != null) { // Was able to load playlist?
              if (playlist != null) {
                Intent playlistLoaded = new Intent();

                playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                // Remember last playlist
                lastPlaylist = playlist;

                playlistLoaded.putExtra(EXTRA_FILENAME, fileName);
                // Receivers can match this ID against getCurrentPlaylist().
                playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcastManager.sendBroadcast(playlistLoaded);
              }
            } else { // Can't load playlist.
              Intent playlistNotLoaded = new Intent();

              playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
              // STALE, NOT_FOUND or ERROR_LOADING.
              playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
              playlistNotLoaded.putExtra(EXTRA_FILENAME, fileName);

              broadcastManager.sendBroadcast(playlistNotLoaded);
            }
          } else {
            // Raise a cancelled loading error.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            // The cancelled flag is never reset on this instance, so any cancel seen before this
            // check wins, even after a successful load.
            broadcastError(fileName, null);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) { // Expand a playlist.
        setStatus(PlaylistStatus.EXPANDING);

        // Get last loaded playlist.
        Playlist playlist = lastPlaylist;

        // Check for some playlist.
        if (playlist != null) {
          String id = playlist.id;

          // All four array IDs are required; getStringArray throws Resources.NotFoundException for
          // an ID of 0.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          // Get filename to save playlist if that was requested.
          String fileName = intent.getStringExtra(EXTRA_FILENAME);
          boolean save = false;

          // A missing filename is null, which passes this test; with the save flag set,
          // savePlaylist then reports ERROR_SAVING.
          if (!"".equals(fileName)) {
            // Save expanded playlist if we were requested to do so.
            save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }

          Playlist expanded = null;

          // Were we cancelled?
          if (cancelled) {
            // Raise an error that playlist could not be expanded
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            // Cancelled before expansion started, so no expander is created.
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            // Get resources for app context.
            Resources resources = getResources();

            // Can't continue without resources.
            if (resources != null) {
              // Stored in the field before expand runs, so onStartCommand and onDestroy can cancel
              // it midway.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

              if (expander != null) { // Get expanded playlist.
                // Get arrays of file names, titles, descriptions and track types.
                String[] fileNames = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                // Copy data from loaded playlist.
                expander.description = playlist.description;
                // Carries the loaded playlist's settings over to the expanded one.
                expander.imageUrl = playlist.imageUrl;
                expander.author = playlist.author;
                expander.link = playlist.link;

                // Expand using arrays of file names, titles, descriptions and track types.
                expanded = expander.expand(fileNames, titles, descriptions, trackTypes).build();
              }
            }
          }

          // If we were cancelled before receiving the expanded playlist then don't do anything.
          if ((expander != null && expander.isCancelled())) {
            // Raise an error that playlist could not be expanded
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            // Checked after expansion, so a cancel that arrives during expand discards even a
            // built result.
            broadcastError(null, id);
          } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // Remember playlist.
            AudioService.onPlaylistExpanded(playlist);

            if (expanded != null) {
              Intent playlistExpanded = new Intent();

              playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
              playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

              // Remember last playlist
              lastPlaylist = expanded;

              playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

              broadcastManager.sendBroadcast(playlistExpanded);
            }

            // Save playlist if that was requested.
            if (save) {
              // Runs after the EXPANDED broadcast; the stored status ends as SAVED or
              // ERROR_SAVING.
              savePlaylist(expanded, fileName);
            }
          } else {
            // Raise an error that playlist could not be expanded
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        } else {
          // No playlist to expand.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          // Nothing was loaded or expanded in this process, since lastPlaylist is static and
          // starts as null.
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist reports ERROR_SAVING if nothing has been loaded or expanded yet.
        setStatus(PlaylistStatus.SAVING);

        // Save playlist.
        savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  /**
   * Receives invocations to cancel loading, saving or expanding of a playlist.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel takes effect while a load
    // or expand is still running; the queued cancel is then a no-op in onHandleIntent.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // Remember for later when loading or expanding takes place.
      cancelled = true;

      // Tell loader to cancel.
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      // Tell expander to stop.
      if (expander != null) {
        expander.cancel();
      }

      // Stopping also runs onDestroy, which signals the loader and expander again.
      stopSelf();
    }

    // Every intent is still passed on to be queued, so IntentService's start and stop bookkeeping
    // stays intact.
    return super.onStartCommand(intent, flags, startId);
  }
}
