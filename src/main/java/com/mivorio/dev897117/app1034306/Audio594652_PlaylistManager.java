/*
 * Runs playlist work on a background IntentService worker: loading from a file, expanding the
 * current playlist from resource string arrays, and saving it, with the job chosen by the intent's
 * action string. Each step records a status both in a volatile field and in SharedPreferences, so
 * other components can poll progress through the static readStatus helpers. Results go out as
 * local broadcasts carrying the filename, playlist id or status name. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which both EXPAND and SAVE read. A CANCEL intent
 * is handled early in onStartCommand on the main thread, which flags the running loader or
 * expander.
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

public class Audio594652_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives any one service instance within the process; the service and callers of
   * the static getter and setter share it.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread. setStatus keeps it in step with the persisted copy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent. Nothing in this class clears it, so it stays true for the rest of
   * this instance's life.
   */
  private volatile boolean cancelled;
  /**
   * Holds the loader for a load, and later the one built for a save. onDestroy and onStartCommand
   * set its state from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  
  public Audio594652_PlaylistManager()
  {
    super("Audio594652_PlaylistManager");
  }
  
  /**
   * Puts a max age of 0 in the intent, which turns off the age check in loadPlaylist. An intent
   * without that extra gets the one-day default instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent result = new Intent("com.mivorio.dev897117.app1034306.Audio594652.PlaylistManager.action.LOAD", null, context, Audio594652_PlaylistManager.class);
    result.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
    result.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return result;
  }
  
  /**
   * Gives UNKNOWN when no status has been stored yet. The stored name is turned back into a
   * constant with valueOf.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // Mode 0 is MODE_PRIVATE. This is the same preferences file that writeStatus writes to.
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev897117.app1034306.Audio594652.PlaylistManager", 0);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }
  
  /**
   * Returns a playlist only if the load was not cancelled, did not fail, and is fresh enough.
   * Otherwise it returns null and records why in status. After a cancellation, status is left at
   * LOADING for the caller to replace.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist result = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try
      {
        // The time is read before the load, so time spent loading does not count toward the age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if (!this.loader.isCancelled())
        {
          if (!this.loader.hasFailed())
          {
            long ageMillis = now - this.loader.timestamp;
            // With maxAgeMillis 86400000 and a timestamp 90000000 ms before now, the age 90000000
            // exceeds the limit, so the result is STALE. A timestamp later than now gives a
            // negative age, which is also STALE. A maxAgeMillis of 0 or less skips the check
            // entirely.
            if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis)))
            {
              setStatus(PlaylistStatus.STALE);
            }
            else
            {
              result = this.loader.read(this);
              setStatus(PlaylistStatus.FRESH);
              AudioService.onPlaylistLoaded(result);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
      }
      catch (FileNotFoundException exc)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }
  
  /**
   * Matches the start of the action and broadcast strings. The extra keys leave out the
   * Audio594652 segment, so they do not share this prefix.
   */
  public static String getPrefix()
  {
    return  "com.mivorio.dev897117.app1034306.Audio594652.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) 
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast helper uses this manager, so it has to be set before any intent is handled.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader is left alone while SAVING so a save already in progress is not cut short. Load
    // work that is pending or running is marked CANCELLED.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning())))
    {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev897117.app1034306.Audio594652.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored before the filename is checked, so a null or empty name moves from
        // LOADING to ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // A cancel can come from the flag, from the loader, or from an expander left over from
          // an earlier EXPAND in this instance.
          if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev897117.app1034306.Audio594652.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(broadcastIntent);
              }
            }
            else
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev897117.app1034306.Audio594652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              // The status name carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND
              // or ERROR_LOADING. A cancelled load is also null here, but that case takes the
              // error path below instead.
              broadcastIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS", this.status.name());
              broadcastIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
              this.broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            // A cancelled load is reported as a generic ERROR broadcast, with CANCELLED_LOADING in
            // its status extra.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.mivorio.dev897117.app1034306.Audio594652.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Reads the static field once, so the rest of this branch works on one playlist even if
        // the field changes meanwhile.
        Playlist current = currentPlaylist;
        if (current != null)
        {
          String playlistId = current.id;
          int filesResId = intent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME");
          // Saving only happens when the flag is set and the filename is not empty. A null
          // filename gets past this test and is then refused in savePlaylist with ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist playlist = null;
          // The cancel flag is checked before any resources are read, so an already-cancelled
          // service does no expansion work.
          if (this.cancelled)
          {
            playlist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            return;
          }
          else if (current != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              // The expander takes the id and title, then copies the descriptive fields from
              // current. The four arrays are read from the resource ids given in the intent and
              // passed together to expand.
              this.expander = new Playlist.PlaylistExpander(current.id, current.title);
              if (this.expander != null)
              {
                String[] pathsArray = res.getStringArray(filesResId);
                String[] namesArray = res.getStringArray(titlesResId);
                String[] descriptionsArray = res.getStringArray(descriptionsResId);
                String[] typesArray = res.getStringArray(trackTypesResId);
                this.expander.description = current.description;
                this.expander.link = current.link;
                this.expander.author = current.author;
                this.expander.imageUrl = current.imageUrl;
                playlist = this.expander.expand(pathsArray, namesArray, descriptionsArray, typesArray).build();
              }
              else
              {
                playlist = null;
              }
            }
            else
            {
              playlist = null;
            }
          }
        
          // Expander cancellation is checked first, so a cancel during expansion wins even when a
          // playlist was built.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(current);
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev897117.app1034306.Audio594652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = playlist;
              broadcastIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            // Saving replaces the loader field. Status goes from EXPANDED to SAVING and then to
            // SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
            {
              savePlaylist(playlist, filename);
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
      else if ("com.mivorio.dev897117.app1034306.Audio594652.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME");
        // Saves whatever is in the shared playlist. If nothing has been loaded or expanded in this
        // process, the result is ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      }
      else if ("com.mivorio.dev897117.app1034306.Audio594652.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }
  
  /**
   * Runs on the main thread before the intent is queued, so the cancel flags reach work already
   * running on the worker. The CANCEL intent itself is still passed to super and later ignored by
   * onHandleIntent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.mivorio.dev897117.app1034306.Audio594652.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
      {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null)
      {
        this.expander.cancel();
      }
      // Stopping the service leads to onDestroy, which also cancels any pending or running
      // expander.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * Wraps the playlist in a new loader, which replaces this.loader. SAVING is set first so that
   * onDestroy will not cancel this loader.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
    	  return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
    else
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * Every status change goes through here, so the field and the persisted value that readStatus
   * sees stay the same.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    writeStatus("STATUS", status);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev897117.app1034306.Audio594652.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    broadcastIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  /**
   * The status name is always included. The filename and playlist id are added only when they are
   * non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev897117.app1034306.Audio594652.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    broadcastIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      broadcastIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  private void writeStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev897117.app1034306.Audio594652.PlaylistManager", 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so once setStatus returns, readStatus in the same process
        // sees the new value.
        editor.commit();
      }
    }
  }
}
