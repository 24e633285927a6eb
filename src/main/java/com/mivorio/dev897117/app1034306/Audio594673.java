/*
 * Runs one audio playlist screen. It gets its list either by building it straight from the
 * Audio594673 track resource arrays or, for expandable lists, through the playlist manager
 * service, which trades lists through its static setCurrentPlaylist/getCurrentPlaylist slot and
 * answers by local broadcast. Playback lives in AudioService, called directly over the bound
 * connection and driven by startService intents for play, pause, stop, previous and next; its
 * broadcasts update the seek bar, play/pause buttons, status text and a blink of the elapsed time
 * while paused. Most playback-facing UI is gated by isPlayingCurrentList, so the screen stays
 * inert while the service plays another list. Row context actions cover track info dialogs,
 * sharing, cache downloads and setting a track as ringtone, notification or alarm sound once the
 * write-settings and storage permissions are in place.
 */
package com.mivorio.dev897117.app1034306;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity playing one playlist built from the Audio594673 resource arrays. It binds to
 * AudioService for playback and uses the cache service for download state. The list shown here and
 * the service's list are kept apart and compared with isSamePlaylist() before controls act on playback.
 */
public class Audio594673 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
   /**
    * Shared by every instance of this activity; shouldShowAds asks it, with the key none, whether
    * ads may appear.
    */
   private static MivorioActivity.AdPolicy helper = new MivorioActivity.AdPolicy();
   private static boolean enabled = true;
   /**
    * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog and onSaveInstanceState
    * read its children, so it stays null until that dialog has been created at least once and both
    * of them check for that.
    */
   private View trackInfoView;
   /**
    * True when Playlist.isExpandable reports that the track arrays need the playlist manager. In
    * that case the list is loaded from and saved to the manager's JSON file, onRestart follows the
    * manager's status, and onStop saves the list. Carried across recreation under
    * PlaylistIsExpandable.
    */
   private boolean playlistExpandable;
   /**
    * When true, the first track is started once both the list and the bound service exist;
    * onServiceConnected and showPlaylist clear it after acting on it so the request runs at most
    * once.
    */
   private boolean autoPlayPending;
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh entry of the options menu, kept only when needRefreshAction is set. Its action view
    * is expanded while the manager expands the list and collapsed when that ends; null while the
    * menu has not been created.
    */
   private MenuItem refreshItem;
   /**
    * Records a request to expand the refresh action view that arrived before the menu item
    * existed; onCreateOptionsMenu replays it. Saved under StartProgressWhenActionReady so a
    * recreation keeps showing progress.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps the refresh entry. It is only set to true for expandable lists
    * and is saved under NeedRefreshAction.
    */
   private boolean needRefreshAction;
   /**
    * Only read as the index passed to TrackNames.getName for the fallback share text.
    */
   int currentIndex = -1;
   /**
    * Permission hand-off state: the request type (1 ringtone, 2 notification, 3 alarm) and the
    * playlist row waiting for the write-settings screen or the storage permission. Both are -1
    * when nothing waits, and each exit path of the flow resets them together.
    */
   private int pendingRequestType = -1;
   private int pendingItemIndex = -1;
   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * The list this screen shows and edits. The service keeps its own list, which may be a
    * different object; the two are compared with isSamePlaylist and only exchanged in
    * onServiceConnected, playTrack, the play button and the manager receiver.
    */
   private Playlist playlist;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   /**
    * Last status text, stored even when the title view cannot be found, so updateControls and the
    * receivers can tell whether the no_track placeholder is what is showing. Saved under
    * StatusText.
    */
   private String statusText;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Reused by showToast; created lazily on the first message.
    */
   private Toast toast = null;
   /**
    * Both colours start at the same constant and are replaced by applyControlColors during
    * onCreate. activeColor tints the transport buttons and time labels and marks an enabled mode;
    * inactiveColor marks shuffle or repeat as off.
    */
   private int activeColor = -536870913;
   private int inactiveColor = -536870913;
   /**
    * Background of the music_controls strip, set only by applyColors when it receives a colour
    * other than -1.
    */
   private int controlsColor;
   /**
    * serviceBound is true between onServiceConnected and onStop or a disconnect. bindPending is
    * set as soon as bindService is called and prevents onStart or playTrack from issuing a second
    * bind while one is in flight.
    */
   private boolean serviceBound = false;
   private boolean bindPending = false;
   /**
    * Feature switches read when the row context menu is built and again when one of its entries is
    * chosen, so an entry is ignored if its switch is off by then.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareItemEnabled = true;
   /**
    * Phase of the paused blink; the blinker flips it on every tick.
    */
   private boolean blinkVisible = false;
   /**
    * Created with the activity, so posted work runs on the thread that created the activity; task
    * callbacks use it to swap dialogs.
    */
   private final Handler handler = new Handler();
   private boolean shareVisible = true;
   /**
    * Each receiver is non-null exactly while it is registered with broadcastManager: onStart
    * creates and registers it, onStop unregisters it and sets it back to null.
    */
   private SetRingtoneReceiver ringtoneReceiver;
   private AudioServiceReceiver audioServiceReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private int displayRotation = -1;
   private LocalBroadcastManager broadcastManager;
   /**
    * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed by
    * whichever of onServiceConnected or showPlaylist first finds both the list and the service
    * present.
    */
   private int autoPlayIndex = -1;
   /**
    * Cancelled and cleared in onStop.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Service object obtained from the binder in onServiceConnected; kept after a disconnect and
    * only set to null in onDestroy.
    */
   private AudioService audioService;
   /**
    * State of the track info dialog (id 2) and its loading dialog (id 3): the texts shown, the
    * scroll offset, the item being loaded and the running loader. All but the loader and the
    * scroll offset go into the saved state unconditionally, so the dialog can be filled again
    * after recreation.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   AudioItem trackInfoItem;
   TrackInfoTask trackInfoTask;
   boolean showingTrackInfo;

   /**
    * Expands the refresh item's action view to show progress. If the options menu has not created
    * the item yet, it only sets startProgressWhenReady, and onCreateOptionsMenu calls back here
    * once the item exists; with the item present the flag is cleared.
    */
   private void stopProgress() {
      boolean showLater;
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
         showLater = false;
      } else {
         showLater = true;
      }

      this.startProgressWhenReady = showLater;
   }

   /**
    * Collapses the refresh action view and drops any deferred expand request. Called when
    * expansion ends or fails and from onStop, so a later menu creation does not show stale
    * progress.
    */
   private void startProgress() {
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
      }

      this.startProgressWhenReady = false;
   }

   /**
    * Rebuilds the control strip from the service. The seek bar is looked up on every call because
    * onStop clears the field. Controls are live only while the service holds this list; otherwise
    * the bar is disabled, both times read 0:00, the status becomes no_track, the blink stops and
    * the rows are redrawn.
    */
   private void updateControls() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlayingCurrentList()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               String text;
               // The service's now-playing text replaces the status only when no title view is
               // cached, no status is stored, or the no_track placeholder is showing, so an error
               // message put there by the receiver is not overwritten.
               if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  text = this.audioService.getNowPlayingText();
                  this.setStatusText(text);
               }

               // A position or duration of -1 means the service has none to report; the bar is set
               // to 0 and the label shows 0:00 instead of formatting -1.
               int position = this.audioService.getPosition();
               if(position != -1) {
                  this.seekBar.setProgress(position);
                  text = TimeFormatter.format(position);
               } else {
                  this.seekBar.setProgress(0);
                  text = "0:00";
               }

               this.setCurrentTime(text);
               position = this.audioService.getDuration();
               if(position != -1) {
                  text = TimeFormatter.format(position);
               } else {
                  text = "0:00";
               }

               this.setTotalTime(text);
               // Starts the one-second progressUpdater chain only while playing; the runnable
               // keeps reposting itself as long as isPlaying stays true.
               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // A fresh listener is installed on each call. Only user drags act, and they seek the
            // service only while it holds this list; in every other case the time label follows
            // the thumb without touching playback.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  if(fromUser && Audio594673.this.audioService != null) {
                     if(Audio594673.this.isPlayingCurrentList()) {
                        Audio594673.this.audioService.seekTo(progress);
                     }

                     Audio594673.this.setCurrentTime(TimeFormatter.format(progress));
                  }

               }

               public final void onStartTrackingTouch(SeekBar bar) {
               }

               public final void onStopTrackingTouch(SeekBar bar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setStatusText(this.getString(R.string.no_track));
            this.stopBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }

   /**
    * The playlist reaches the manager through the static setCurrentPlaylist slot, not the intent, so that
    * call has to come before startService.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594673.PlaylistManager.action.SAVE", null, this, Audio594673_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594673_playlist.json");
      Audio594673_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Ends the paused blink and leaves the elapsed time visible; otherwise the
    * label could stay hidden at the point the blink stopped.
    */
   private void stopBlink() {
      if(this.blinker != null && this.currentTimeView != null) {
         this.blinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }

   }

   /**
    * The text is stored before the view lookup, so statusText stays correct even when the layout
    * has no title view yet.
    */
   private void setStatusText(String text) {
      this.statusText = text;
      if(this.titleView == null) {
         this.titleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.titleView != null) {
         this.titleView.setText(text);
      }

   }

   /**
    * Builds the share line for one item: the title, then artist, album and year inside parentheses
    * separated by commas, then the uri for remote items, all passed through the listening_to
    * string. For example title T, artist A, no album, year Y gives T (A, Y); title T with only
    * album B gives T (B). A null item passes an empty text.
    */
   private String describeTrack(AudioItem item) {
      String text;
      if(item == null) {
         text = "";
      } else if(item.title != null && item.title.length() > 0) {
         text = item.title;
         boolean hasArtist;
         if(item.artist != null && item.artist.length() > 0) {
            hasArtist = true;
         } else {
            hasArtist = false;
         }

         boolean hasAlbum;
         if(item.album != null && item.album.length() > 0) {
            hasAlbum = true;
         } else {
            hasAlbum = false;
         }

         boolean hasYear;
         if(item.year != null && item.year.length() > 0) {
            hasYear = true;
         } else {
            hasYear = false;
         }

         String label = text;
         if(hasArtist || hasAlbum || hasYear) {
            label = text + " (";
            StringBuilder builder;
            if(hasArtist) {
               label = label + item.artist;
               if(hasAlbum) {
                  label = label + ", " + item.album;
               }

               text = label;
               if(hasYear) {
                  builder = new StringBuilder();
                  label = ", ";
                  builder = builder.append(text).append(label);
                  text = item.year;
                  label = builder.append(text).toString();
               }
            } else if(hasAlbum) {
               label = label + item.album;
               text = label;
               if(hasYear) {
                  builder = new StringBuilder();
                  label = ", ";
                  builder = builder.append(text).append(label);
                  text = item.year;
                  label = builder.append(text).toString();
               }
            } else {
               text = label;
               // Year alone follows the opening parenthesis without a comma, so title T with only
               // year Y gives T (Y).
               if(hasYear) {
                  builder = new StringBuilder();
                  label = text;
                  builder = builder.append(label);
                  text = item.year;
                  label = builder.append(text).toString();
               }
            }

            label = label + ")";
         }

         text = label;
         // Remote items also carry their uri after a single space, e.g. T (A) followed by a space
         // and the uri; an empty label would get the uri with no leading space.
         if(item.isRemote()) {
            if(label.length() > 0) {
               text = label + " ";
            } else {
               text = label;
            }

            text += item.uri;
         }
      } else if(item.uri != null && item.uri.length() > 0) {
         text = item.uri;
      } else {
         text = "";
      }

      return this.getString(R.string.listening_to, text);
   }

   /**
    * Wires this screen to the bound AudioService. On connect it refreshes the controls, restarts
    * the blink for a paused session of this list, then reconciles lists: if the service holds the
    * same playlist, this screen adopts the service's object; if the service holds nothing or an
    * empty list, this screen's list is handed over. Otherwise neither list changes. A pending
    * auto-play runs last.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         Audio594673.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
         Audio594673.this.serviceBound = true;
         Audio594673.this.updateControls();
         // Reconnecting to a paused session of this list restarts the blink, which onStop had
         // stopped.
         if(Audio594673.this.audioService != null && Audio594673.this.isPlayingCurrentList() && Audio594673.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            Audio594673.this.startBlink();
         }

         if(Audio594673.this.playlist != null && Audio594673.this.audioService != null) {
            Playlist servicePlaylist = Audio594673.this.audioService.getPlaylist();
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
               boolean sameList;
               if(Audio594673.this.playlist.isSamePlaylist(servicePlaylist)) {
                  sameList = true;
               } else {
                  sameList = false;
               }

               // Adopting the service's object means this screen sees the service's current index
               // and playback state directly; the adapter is switched to the same object so rows
               // match.
               if(sameList) {
                  Audio594673.this.playlist = servicePlaylist;
                  // resumePosition 0 and setAutoResume(false) are applied whenever a list is
                  // adopted or handed over here, and also in playTrack.
                  Audio594673.this.audioService.resumePosition = 0;
                  Audio594673.this.audioService.setAutoResume(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)Audio594673.this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               Audio594673.this.audioService.setPlaylist(Audio594673.this.playlist);
               Audio594673.this.audioService.resumePosition = 0;
               Audio594673.this.audioService.setAutoResume(false);
            }

            // An AutoPlayTrack index takes precedence over autoPlayPending. Both are cleared after
            // use so a later reconnect does not start playback a second time.
            if(Audio594673.this.autoPlayIndex >= 0) {
               Audio594673.this.playTrack(Audio594673.this.autoPlayIndex);
               Audio594673.this.autoPlayIndex = -1;
               Audio594673.this.autoPlayPending = false;
            } else if(Audio594673.this.autoPlayPending) {
               Audio594673.this.playTrack(0);
               Audio594673.this.autoPlayPending = false;
            }
         }

         // Mode icons are refreshed on every connect, since getShuffleMode and getRepeatMode can
         // fall back to the service's values.
         Audio594673.this.updateModeIcons();
      }

      // Only the flag is cleared; audioService keeps its reference until onDestroy, so code that
      // checks audioService alone can still reach it.
      public final void onServiceDisconnected(ComponentName name) {
         Audio594673.this.serviceBound = false;
      }
   };
   private AudioCacheService cacheService;
   private boolean cacheBound;
   /**
    * Uri for which differsFromLastBad reports no difference; a live stream with this uri skips the
    * metadata fetch and shows empty info. It is volatile and saved under LastBad7Html.
    */
   private volatile String lastBadHtml;
   private CacheHolder infoLoader;
   /**
    * On connect, keeps the cache service, points it at audio_cache.dat with selectFile and then
    * calls loadAndMerge with this screen's own cache file, in that order. On disconnect the flag
    * and infoLoader are cleared.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         Audio594673.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
         Audio594673.this.cacheBound = true;
         Audio594673.this.cacheService.selectFile("audio_cache.dat");
         Audio594673.this.cacheService.loadAndMerge("Audio594673_cache.dat");
      }

      public final void onServiceDisconnected(ComponentName name) {
         Audio594673.this.cacheBound = false;
         Audio594673.this.infoLoader = null;
      }
   };

   /**
    * Asks the playlist manager to read the saved JSON list, passing maxAgeMillis in the
    * MAX_AGE_MILLISECS extra. PlaylistManagerReceiver handles the answer: PLAYLIST_LOADED installs
    * the list and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594673.PlaylistManager.action.LOAD", null, this, Audio594673_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594673_playlist.json");
      intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * Fills the dialog fields. The != test is an identity check against the value
    * TrackInfo2.empty() returns. With a current song the title becomes item.title, a blank
    * line, then the song, e.g. "T", blank line, "S". Artist, album and year are cleared because
    * only the tag path in onPrepareDialog fills them.
    */
   private void setTrackInfo(AudioItem item, TrackInfo2 metadata) {
      String shoutcastText;
      if(metadata != null && metadata != TrackInfo2.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         // A non-empty song title is placed under item.title with an empty line between;
         // getSongTitle is read without a null check, so it must return a string.
         this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
         // Shoutcast block, one fact per line: online or offline, current and unique listeners,
         // peak, maximum and bitrate. A status of 0 counts as offline and any other value as
         // online.
         shoutcastText = new StringBuilder()
               .append(this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
               .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
               .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
               .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
               .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
      } else {
         this.trackInfoTitle = item.title;
         shoutcastText = "";
      }

      this.trackInfoShoutcast = shoutcastText;
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   /**
    * Listener target of the stream metadata task. The loading state is cleared at once, while the
    * dialog swap is posted through the handler so dialog 3 is removed before dialog 2 is shown,
    * with the scroll reset to the top.
    */
   private void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
      this.trackInfoTask = null;
      this.trackInfoItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Audio594673.this.removeDialog(3);
               Audio594673.this.setTrackInfo(item, metadata);
               Audio594673.this.trackInfoScrollY = 0;
               Audio594673.this.showingTrackInfo = true;
               Audio594673.this.showDialog(2);
               Audio594673.this.differsFromLastBad(item.uri);
            }
         });
      }

   }

   /**
    * SEQUENTIAL shows the shuffle icon in inactiveColor and SHUFFLE in activeColor; the SHUFFLE
    * case leaves the current drawable in place and only changes its tint.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(button != null) {
         int color;
         switch(mode) {
            case SEQUENTIAL:
               button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = this.inactiveColor;
               break;
            case SHUFFLE:
               color = this.activeColor;
               break;
            default:
               button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies the mode to this screen's list and to the service's list, reshuffling when turned on,
    * then updates the icon, persists the mode name under PLAYLIST_MODE and shows the optional
    * message. The options-menu path passes null and so shows no toast.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         // When hasSameOrder reports a shared order with this activity's list, the shuffle done
         // above is not repeated; with no activity list the service list is always shuffled.
         if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIcon(mode);
      // Persisting matters because getShuffleMode reads the stored preference before any list, so
      // the icon, menu check marks and later list builds all follow the value written here.
      SharedPreferences preferences = this.getModePreferences();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon and
    * ALL_TRACKS the plain icon, both in activeColor. The colorPrimary filter set for ALL_TRACKS is
    * replaced by the activeColor filter after the switch.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(view != null) {
         int color;
         switch(mode) {
            case OFF:
               view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = this.inactiveColor;
               break;
            case ONE_TRACK:
               view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = this.activeColor;
               break;
            case ALL_TRACKS:
               view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               color = this.activeColor;
               break;
            default:
               view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Unlike shuffle, the service receives the mode through its own setRepeatMode call rather than
    * through its list object. The mode is also persisted under REPEAT_MODE, where getRepeatMode
    * reads it first.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIcon(mode);
      SharedPreferences preferences = this.getModePreferences();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * Both buttons share one listener, which tells them apart by its which argument; dismissing
    * with back goes to cancelListener instead.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Exactly one of play and pause is visible: pause only while playing this activity's list.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause;
      if(playing && this.isPlayingCurrentList()) {
         showPause = true;
      } else {
         showPause = false;
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
            return;
         }

         this.pauseButton.setVisibility(View.GONE);
      }

   }

   /**
    * Turns a cache file name into a path through the cache service and checks that the file
    * exists. Returns false without a bound cache service or for a null or empty name.
    */
   private boolean cachedFileExists(String path) {
      return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
   }

   /**
    * True for any non-null url other than lastBadHtml; a null url counts as not differing.
    */
   private boolean differsFromLastBad(String url) {
      return url != null && !url.equals(this.lastBadHtml);
   }

   /**
    * The request is stored before asking, because onRequestPermissionsResult reads
    * pendingItemIndex once the user answers. The request type doubles as the permission request
    * code (1 to 3).
    */
   private void checkStorageAndSetSound(int requestType, int itemIndex) {
      this.pendingRequestType = requestType;
      this.pendingItemIndex = itemIndex;
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                     // Any other button abandons the request.
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio594673.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio594673.this.pendingRequestType);
                        return;
                     default:
                        Audio594673.this.pendingRequestType = -1;
                        Audio594673.this.pendingItemIndex = -1;
                        return;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio594673.this.pendingRequestType = -1;
                  Audio594673.this.pendingItemIndex = -1;
               }
            });
            return;
         }

         ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
         return;
      }

      // Request types 1, 2 and 3 map to ringtone, notification and alarm sound types 1, 2 and 4.
      switch(requestType) {
         case 1:
            this.setSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            this.setSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            this.setSound(itemIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
      }

      this.pendingRequestType = -1;
      this.pendingItemIndex = -1;
   }

   /**
    * Hands a freshly loaded or expanded list to the service without losing its place. If the
    * service list no longer matches this screen's list but is the same playlist as the new one,
    * the new list's current index is moved to the item the service is playing. The service's
    * playback state is copied in, then the service gets the new list. A service list belonging to
    * another playlist is left untouched.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.reset();
            // Both receivers assign the new list to this.playlist before calling, so this test
            // compares the service list with the new list itself.
            if(!servicePlaylist.matches(this.playlist)) {
               if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }

               // The service list's own index is trusted only while it points at the item the
               // service is actually playing. Otherwise the playing item is looked up in the new
               // list, first as an item and then by uri; for example, if the playing track moved
               // from row 2 to row 5 in the new list, index 5 is used.
               int index = servicePlaylist.getCurrentIndex();
               if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if(index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               // An item not found leaves -1, and isValidIndex then keeps the new list's own
               // current index.
               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            newPlaylist.playbackState = this.audioService.getState();
         }

         // Reached also when the service had no list at all, so the new list is handed over and
         // resumePosition reset in that case too.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.resumePosition = 0;
      }
   }

   /**
    * One Toast is reused, so a new message replaces the shown text instead of queueing another
    * toast. Null or empty messages show nothing.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   /**
    * Stores the pending request, then on OK opens the system write-settings screen for this
    * package with request code 50. onActivityResult picks the request up again and continues into
    * the storage-permission step if the grant now holds; Cancel or back drops it.
    */
   private void requestWriteSettings(int requestType, int itemIndex) {
      this.pendingRequestType = requestType;
      this.pendingItemIndex = itemIndex;
      this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:com.mivorio.dev897117.app1034306"));
                  Audio594673.this.startActivityForResult(intent, 50);
                  return;
               default:
                  Audio594673.this.pendingRequestType = -1;
                  Audio594673.this.pendingItemIndex = -1;
                  return;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio594673.this.pendingRequestType = -1;
            Audio594673.this.pendingItemIndex = -1;
         }
      });
   }

   private void setTotalTime(String text) {
      if(this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }

   }

   /**
    * A colour of -1 means the primary text colour of the toolbar theme; without that theme
    * attribute activeColor keeps its previous value. inactiveColor becomes the theme's secondary
    * text colour derived from activeColor, or activeColor itself when no toolbar theme exists.
    * Transport buttons and time labels take activeColor, the mode icons inactiveColor.
    */
   private void applyControlColors(int color) {
      if(color == -1) {
         int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if(themeResId != 0) {
            color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
            this.activeColor = color;
         }
      } else {
         this.activeColor = color;
      }

      this.inactiveColor = this.activeColor;
      int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if(themeResId != 0) {
         this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), this.activeColor);
      }

      ImageView playView = (ImageView)this.findViewById(R.id.play);
      if(playView != null) {
         playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
      if(pauseView != null) {
         pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
      if(trackTitleView != null) {
         trackTitleView.setTextColor(this.activeColor);
      }

      TextView timeCurrentView = (TextView)this.findViewById(R.id.time_current);
      if(timeCurrentView != null) {
         timeCurrentView.setTextColor(this.activeColor);
      }

      ImageView prevView = (ImageView)this.findViewById(R.id.prev);
      if(prevView != null) {
         prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = (ImageView)this.findViewById(R.id.next);
      if(nextView != null) {
         nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(shuffleView != null) {
         shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeatView != null) {
         repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      TextView timeTotalView = (TextView)this.findViewById(R.id.time_total);
      if(timeTotalView != null) {
         timeTotalView.setTextColor(this.activeColor);
      }

   }

   /**
    * Checks in order that external storage is mounted, a list exists, the index is valid, the
    * track is not a live stream, and, for ringtones, that the device has a phone radio; each
    * failure shows its own long toast. On success SetRingtoneService receives the item, the list
    * folder and the RingtoneManager type.
    */
   private void setSound(int index, int soundType) {
      if(isExternalStorageMounted()) {
         if(this.playlist != null) {
            AudioItem item;
            if(this.playlist.isValidIndex(index)) {
               item = this.playlist.getItem(index);
            } else {
               item = null;
            }

            if(item != null) {
               if(item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                  return;
               }

               if(!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               intent.putExtra("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_TYPE", soundType);
               this.startService(intent);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
   }

   private void setCurrentTime(String text) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }

   }

   /**
    * The list's current index moves first, even if nothing else happens. Playback starts only when
    * the adapter has an item at that index and a service object exists: the whole list is pushed
    * to the service, then a play intent with TRACK_INDEX follows. titleView is cleared so the next
    * status update looks it up again.
    */
   private void playTrack(int index) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.resumePosition = 0;
         this.audioService.setAutoResume(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", index);
         this.startService(intent);
         this.titleView = null;
         // A service object with serviceBound false means the connection dropped, so the play
         // intent is also used to bind again; updateControls then waits for onServiceConnected.
         if(!this.serviceBound) {
            this.bindPending = true;
            // bindPending keeps onStart from binding a second time while this bind is in flight.
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         this.updateControls();
      }

   }

   /**
    * Maps a RingtoneManager type to its display name for toasts; any type other than ringtone,
    * notification or alarm throws IllegalArgumentException.
    */
   private String getSoundTypeName(int soundType) {
      int nameResId;
      if(soundType != RingtoneManager.TYPE_ALARM) {
         switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
               nameResId = R.string.ringtone;
               break;
            case RingtoneManager.TYPE_NOTIFICATION:
               nameResId = R.string.notification_sound;
               break;
            default:
               throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
         }
      } else {
         nameResId = R.string.alarm_sound;
      }

      return this.getString(nameResId);
   }

   /**
    * Yields audio_event.
    */
   private static String getEventCategory() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Asks the playlist manager to rebuild the list from the track resource arrays and save it as
    * JSON afterwards. An empty playlist carrying the current name and modes is published through
    * setCurrentPlaylist before the service starts.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.dev897117.app1034306.Audio594673.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio594673_PlaylistManager.class);
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.id = "Audio594673/playlist_61";
      builder.loadMode = Playlist.LoadMode.AUTOMATIC;
      builder.shuffleMode = this.getShuffleMode();
      builder.repeatMode = this.getRepeatMode();
      builder.ownerClassName = this.getClass().getName();
      Audio594673_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594673_track_files);
      intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594673_track_titles);
      intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594673_track_descriptions);
      intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594673_track_types);
      intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.FILENAME", "Audio594673_playlist.json");
      intent.putExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      // Expands the refresh action view until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast
      // collapses it.
      this.stopProgress();
   }

   /**
    * Creates the adapter on the first call and swaps the list into it afterwards, restores the
    * saved scroll position, then runs any pending auto-play. Auto-play starts only when the
    * service is stopped, or paused on another list, so a session already playing is never
    * restarted. Returns early without a recycler view.
    */
   private void showPlaylist() {
      if(this.recyclerView == null) {
         return;
      }

      if(this.recyclerView.getAdapter() == null) {
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio594673));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
         if(adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }

      this.restoreListPosition();
      if(this.playlist != null && this.audioService != null) {
         // autoPlayIndex is cleared even when nothing was started, so an AutoPlayTrack request
         // runs at most once.
         if(this.autoPlayIndex >= 0) {
            boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
               this.playTrack(this.autoPlayIndex);
            }

            this.autoPlayIndex = -1;
         } else {
            if(!this.autoPlayPending) {
               return;
            }

            boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
               this.playTrack(0);
            }
         }

         this.autoPlayPending = false;
      }
   }

   /**
    * Resets the bar and elapsed label to zero without touching the total time.
    */
   private void resetProgress() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTime("0:00");
   }

   /**
    * Repeat and shuffle modes are kept in this named preference file, separate from the activity
    * preferences used for the list position.
    */
   private SharedPreferences getModePreferences() {
      return this.getSharedPreferences("com.mivorio.dev897117.app1034306.AudioActivity", 0);
   }

   /**
    * The stored preference wins. loadRepeatMode returns OFF by default whenever the preference
    * file exists, so the list and service fallbacks only apply if getSharedPreferences returns
    * null.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = this.loadRepeatMode();
      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * Same order as getRepeatMode: stored value, then this list, then the service, then SEQUENTIAL;
    * the stored default makes the later steps apply only without a preference file.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = this.loadShuffleMode();
      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   private void startBlink() {
      if(this.blinker != null) {
         this.blinker.start();
      }

   }

   /**
    * An unrecognised stored name makes valueOf throw IllegalArgumentException.
    */
   private Playlist.RepeatMode loadRepeatMode() {
      SharedPreferences preferences = this.getModePreferences();
      return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
   }

   private Playlist.ShuffleMode loadShuffleMode() {
      SharedPreferences preferences = this.getModePreferences();
      return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
   }

   /**
    * Scrolls to the row saved under listIndex by saveListPosition, or to row 0 when nothing was
    * saved.
    */
   private void restoreListPosition() {
      SharedPreferences preferences = this.getPreferences(0);
      if(preferences != null) {
         int position = preferences.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(position);
         }
      }

   }

   /**
    * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, plus this
    * list's playback state name and current index under playerState and currentTrack, in one
    * commit to the activity preferences.
    */
   private void saveListPosition() {
      if(this.layoutManager != null) {
         int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(firstVisiblePosition == -1) {
            firstVisiblePosition = 0;
         }

         SharedPreferences preferences = this.getPreferences(0);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putInt("listIndex", firstVisiblePosition);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playbackState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   private void updateModeIcons() {
      this.updateShuffleIcon(this.getShuffleMode());
      this.updateRepeatIcon(this.getRepeatMode());
   }

   /**
    * True only when both the service and a list exist and the service's list is the same playlist
    * as this screen's. Controls, receivers and prev/next all use this gate.
    */
   private boolean isPlayingCurrentList() {
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   /**
    * Before API 23 writing system settings needs no runtime grant, so true.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
   }

   /**
    * A missing TelephonyManager counts as having telephony; otherwise any phone type other than 0,
    * PHONE_TYPE_NONE, does. Used to hide and refuse the ringtone action on devices without a phone
    * radio.
    */
   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
      return telephonyManager == null || telephonyManager.getPhoneType() != 0;
   }

   private static boolean isExternalStorageMounted() {
      return "mounted".equals(Environment.getExternalStorageState());
   }

   /**
    * A background of -1 leaves the control strip's background untouched; the foreground goes to
    * applyControlColors, where -1 selects the toolbar theme colour.
    */
   @Override
   protected final void applyColors(int backgroundColor, int foregroundColor) {
      if(backgroundColor != -1) {
         this.controlsColor = backgroundColor;
         LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
         if(layout != null) {
            layout.setBackgroundColor(this.controlsColor);
         }
      }

      this.applyControlColors(foregroundColor);
   }

   /**
    * Each entry's group id names the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
    * share) and its item id carries the row position, which onContextItemSelected reads back. An
    * invalid position leaves the menu empty; a null item gets a generic header and no track-info
    * entry; the ringtone entry also needs telephony.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      if(this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneEnabled && this.hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareItemEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }

   }

   @Override
   public final String[] getActivityClasses() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected final String getActivityType() {
      return "Audio";
   }

   /**
    * Negative positions are ignored; otherwise the row plays and a Play analytics event is logged.
    */
   @Override
   public final void onItemClick(int position) {
      if(position < 0) {
         return;
      }

      this.playTrack(position);
      getEventCategory();
      this.getString(R.string.Audio594673_activity_title);
      Analytics.logEvent("Audio", "Play", "Audio594673");
   }

   @Override
   protected final String getActivityTitle() {
      return this.getString(R.string.Audio594673_activity_title);
   }

   @Override
   protected final boolean shouldShowAds() {
      return helper.isAllowed(this, "none");
   }

   @Override
   protected final void setContentLayout() {
      this.setContentView(R.layout.audio_main);
   }

   @Override
   public final void refreshAds() {
      super.refreshAds();
      AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Request code 50 comes back from the write-settings screen opened by requestWriteSettings. If
    * the grant now holds and a request is stored, it continues into the storage-permission step;
    * if not, the request is dropped. Every code is also passed to the superclass.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingRequestType != -1 && this.pendingItemIndex != -1) {
               this.checkStorageAndSetSound(this.pendingRequestType, this.pendingItemIndex);
            }
         } else {
            this.pendingRequestType = -1;
            this.pendingItemIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Play always pushes this screen's list to the service and starts it at the list's current
    * index, taking over from any other list; pause and stop act on whatever the service plays.
    * Previous and next go to the service only while it plays this list; otherwise they only move
    * this list's cursor and redraw the rows.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         if(id == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.resumePosition = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               // Without a list, index 0 is requested.
               intent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getEventCategory();
               this.getString(R.string.Audio594673_activity_title);
               Analytics.logEvent("Audio", "Play", "Audio594673");
               return;
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
               return;
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
               return;
            }
         } else {
            if(id == R.id.prev) {
               if(this.isPlayingCurrentList()) {
                  this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                  return;
               }

               if(this.playlist != null) {
                  this.playlist.previous();
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }

                  return;
               }

               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               return;
            }

            if(id == R.id.next) {
               if(this.isPlayingCurrentList()) {
                  this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                  return;
               }

               if(this.playlist != null) {
                  this.playlist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }

                  return;
               }

               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               return;
            }

            // The shuffle icon toggles between SEQUENTIAL and SHUFFLE, each with its own toast.
            if(id == R.id.indicator_shuffle) {
               if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                  this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                  return;
               }

               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
               return;
            }

            // The repeat icon cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with
            // its own toast.
            if(id == R.id.indicator_repeat) {
               Playlist.RepeatMode mode = this.getRepeatMode();
               switch(mode) {
                  case OFF:
                     this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                     break;
                  case ONE_TRACK:
                     this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                     return;
                  case ALL_TRACKS:
                     this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                     break;
                  default:
                     break;
               }
            }
         }
      }

   }

   /**
    * Dispatches on the group id, using the item id as the playlist row. An item id of -1 and
    * unknown groups go to the superclass; every handled group returns true even when its
    * preconditions fail and nothing happens.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if(itemId == -1) {
         return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();
      // Stores the row's item and shows loading dialog 3; onPrepareDialog for id 3 then starts the
      // matching metadata loader.
      if(groupId == 6) {
         if(this.playlist != null) {
            AudioItem selected = this.playlist.getItem(itemId);
            if(selected != null) {
               this.trackInfoItem = selected;
               this.showDialog(3);
            }
         }

         return true;
      }

      switch(groupId) {
         // Sound groups 1 to 3 first need the system write-settings grant, then the storage
         // permission; requestWriteSettings and checkStorageAndSetSound carry the request across
         // both screens.
         case 1:
            if(this.ringtoneEnabled) {
               if(this.canWriteSettings()) {
                  this.checkStorageAndSetSound(1, itemId);
                  break;
               }

               this.requestWriteSettings(1, itemId);
            }
            break;
         case 2:
            if(this.notificationEnabled) {
               if(this.canWriteSettings()) {
                  this.checkStorageAndSetSound(2, itemId);
                  break;
               }

               this.requestWriteSettings(2, itemId);
            }
            break;
         case 3:
            if(this.alarmEnabled) {
               if(this.canWriteSettings()) {
                  this.checkStorageAndSetSound(3, itemId);
                  break;
               }

               this.requestWriteSettings(3, itemId);
            }
            break;
         case 4:
            if(this.shareItemEnabled) {
               Intent shareIntent = null;
               if(this.playlist != null) {
                  AudioItem selected = this.playlist.getItem(itemId);
                  if(selected != null) {
                     String description = this.describeTrack(selected);
                     String text = description.length() == 0 ? this.getString(R.string.listening_to, TrackNames.getName(this, this.currentIndex)) : description;
                     shareIntent = new Intent("android.intent.action.SEND");
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra("android.intent.extra.TEXT", text);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if(shareIntent != null) {
                  this.startActivity(shareIntent);
               }
            }
            break;
         case 11:
            // Download the track and play it once it is cached.
            if(this.playlist != null) {
               AudioItem selected = this.playlist.getItem(itemId);
               if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                  // The play intent is wrapped in a PendingIntent with a freshly generated request
                  // code, so it does not replace another pending intent for the same service. It
                  // carries the row, playlist id, manager prefix, optional title and a second
                  // PendingIntent that reloads the saved JSON list.
                  int requestCode = IdGenerator.next();
                  Playlist currentPlaylist = this.playlist;
                  String title = selected.title;
                  Intent playIntent = new Intent("com.mivorio.dev897117.app1034306.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TRACK_INDEX", itemId);
                  playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
                  if(currentPlaylist != null) {
                     playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_ID", currentPlaylist.id);
                  }

                  playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_MANAGER_PREFIX", Audio594673_PlaylistManager.getPrefix());
                  if(title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TITLE", title);
                  }

                  Intent loadIntent = Audio594673_PlaylistManager.createLoadIntent(this, "Audio594673_playlist.json");
                  playIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                  PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if(playPendingIntent != null) {
                     // With a bound cache service the download is requested directly; otherwise an
                     // AudioCacheService DOWNLOAD intent carries the same uri and the auto-play
                     // PendingIntent.
                     if(this.cacheService != null) {
                        this.cacheService.download(selected.uri, false, true, playPendingIntent);
                     } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT", playPendingIntent);
                        this.startService(downloadIntent);
                     }

                     getEventCategory();
                     this.getString(R.string.Audio594673_activity_title);
                     Analytics.logEvent("Audio", "Play", "Audio594673");
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         // Group 12 downloads without auto-play, through the bound service or a DOWNLOAD intent
         // with AUTOPLAY false; live streams and items that are not downloadable are ignored.
         case 12:
            if(this.playlist != null) {
               AudioItem selected = this.playlist.getItem(itemId);
               if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                  if(this.cacheService == null) {
                     Intent downloadIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", selected.uri);
                     downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", false);
                     this.startService(downloadIntent);
                  } else {
                     this.cacheService.downloadFile(selected.uri);
                  }
               }
            }
            break;
         // Cancelling a download only works through a bound cache service.
         case 13:
            if(this.playlist != null && this.cacheService != null) {
               AudioItem selected = this.playlist.getItem(itemId);
               if(selected != null) {
                  this.cacheService.cancelDownload(selected.uri);
               }
            }
            break;
         // Groups 14 and 15 both play the row and log a Play event.
         case 14:
         case 15:
            this.playTrack(itemId);
            getEventCategory();
            this.getString(R.string.Audio594673_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio594673");
            break;
         // Pause and stop apply only when the row is the current track of this list in the
         // service; resume state is cleared before the intent is sent.
         case 16:
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.resumePosition = 0;
               this.audioService.setAutoResume(false);
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            break;
         case 17:
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.resumePosition = 0;
               this.audioService.setAutoResume(false);
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            break;
         // Rewind. For the current track of this list in the service, the player seeks to 0 and
         // the saved cache progress is reset if a cache service is bound; for any other row only
         // the cache progress is reset, which needs that service. Rows are redrawn only if
         // something changed.
         case 18:
            if(this.audioService != null && this.playlist != null) {
               boolean changed = false;
               if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.resumePosition = 0;
                  this.audioService.setAutoResume(false);
                  this.audioService.seekTo(0);
                  if(this.cacheService != null) {
                     this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                  }

                  changed = true;
               } else if(this.cacheService != null) {
                  this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                  changed = true;
               }

               if(changed) {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         // Deletes the row's cached file, directly through the bound cache service or through a
         // DELETE intent.
         case 19:
            if(this.playlist != null) {
               AudioItem selected = this.playlist.getItem(itemId);
               if(selected != null) {
                  if(this.cacheService == null) {
                     Intent deleteIntent = new Intent("com.mivorio.dev897117.app1034306.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", selected.uri);
                     this.startService(deleteIntent);
                  } else {
                     this.cacheService.deleteItem(selected.uri);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
      }

      return true;
   }

   /**
    * Inflates the control strip into its stub, wires the buttons, restores dialog and refresh
    * state from the bundle, then decides where the list comes from: a manager job already running,
    * the saved JSON list for expandable playlists, or a direct build from the resource arrays.
    * Colours are applied last.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setActivityTitle(R.string.Audio594673_activity_title);
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         if(stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      boolean trackInfoPending;
      if(savedInstanceState != null) {
         trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = trackInfoPending;
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         // A track-info load that was in progress also counts as pending, which later makes the
         // list load ask for a zero max age.
         if(this.trackInfoItem != null) {
            trackInfoPending = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if(this.statusText != null) {
            this.setStatusText(this.statusText);
         }

         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         trackInfoPending = false;
      }

      Intent intent = this.getIntent();
      // AutoPlayTrack is read only on a fresh start, so a recreation does not repeat the request.
      if(intent != null && savedInstanceState == null) {
         this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.autoPlayPending = false;
      // A running manager job will answer by broadcast, so no new request is sent; on a fresh
      // start only the refresh flags are set, and progress is shown while it is expanding.
      if(!Audio594673_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio594673_track_types, R.array.Audio594673_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            // Asks for a max age of 0 while a track-info dialog is showing or being loaded, and
            // 86400000 ms otherwise.
            this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
         } else {
            // A list that needs no expansion is built right away from the four resource arrays
            // with the stored modes and shown without the manager.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.id = "Audio594673/playlist_61";
            Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio594673_track_files, R.array.Audio594673_track_titles, R.array.Audio594673_track_descriptions, R.array.Audio594673_track_types);
            resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
            resourceBuilder.shuffleMode = this.getShuffleMode();
            resourceBuilder.repeatMode = this.getRepeatMode();
            resourceBuilder.ownerClassName = this.getClass().getName();
            this.playlist = resourceBuilder.build();
            this.showPlaylist();
         }
      } else {
         if(savedInstanceState == null) {
            this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio594673_track_types, R.array.Audio594673_track_files);
         }

         if(Audio594673_PlaylistManager.isExpanding(this)) {
            this.stopProgress();
         }
      }

      // Hardware volume keys act on stream 3, AudioManager.STREAM_MUSIC, while this screen is in
      // front.
      this.setVolumeControlStream(3);
      AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(defaultDisplay != null) {
         this.displayRotation = defaultDisplay.getRotation();
      }

      this.applyControlColors(-1);
   }

   /**
    * Dialog 2 holds the track info view that onPrepareDialog fills; closing it either way clears
    * showingTrackInfo, which onPrepareDialog and the saved state read. Dialog 3 is an
    * indeterminate loading dialog; cancelling it cancels the loader, forgets the item and removes
    * the dialog so the next show builds a fresh one.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
         case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialogInterface, int which) {
                  Audio594673.this.showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  Audio594673.this.showingTrackInfo = false;
               }
            }).create();
            break;
         case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  if(Audio594673.this.trackInfoTask != null) {
                     Audio594673.this.trackInfoTask.cancel(true);
                     Audio594673.this.trackInfoTask = null;
                     Audio594673.this.trackInfoItem = null;
                     Audio594673.this.removeDialog(3);
                  }
               }
            });
            break;
         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   /**
    * Share is pinned to the action bar (2 is SHOW_AS_ACTION_ALWAYS) or removed when shareVisible
    * is off. The refresh entry stays only when needRefreshAction is set, and a progress request
    * deferred through startProgressWhenReady is applied now that the item exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      if(this.shareVisible) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(2);
            if(shareItem != null) {
               shareItem.setShowAsAction(2);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(this.needRefreshAction) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if(this.startProgressWhenReady) {
            this.stopProgress();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.createOptionsMenu(menuInflater, menu);
   }

   /**
    * Cancels a running metadata loader so it does not report back after the activity is gone.
    */
   @Override
   public void onDestroy() {
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.trackInfoItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * Refresh saves the scroll position, then rebuilds the list from resources. Share prefers the
    * service's now-playing text plus the uri of a remote current item, then this list's current
    * item, then the TrackNames fallback. The shuffle entries report unhandled after applying, so
    * the superclass also receives them.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch(item.getItemId()) {
         case R.id.goto_current_track:
            // Only shows a no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case R.id.refresh:
            this.saveListPosition();
            this.expandPlaylist();
            getEventCategory();
            this.getString(R.string.Audio594673_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio594673");
            handled = true;
            break;
         case R.id.repeat_mode_all:
            if(this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
               break;
            }

            handled = false;
            break;
         case R.id.repeat_mode_off:
            if(this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
               break;
            }

            handled = false;
            break;
         case R.id.repeat_mode_single:
            if(this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
               break;
            }

            handled = false;
            break;
         case R.id.share:
            String text = "";
            if(this.audioService != null && this.audioService.hasTrack()) {
               String nowPlaying = this.audioService.getNowPlayingText();
               if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                  text = this.getString(R.string.listening_to, nowPlaying);
               }

               AudioItem currentItem = this.audioService.getCurrentItem();
               if(currentItem != null && currentItem.isRemote()) {
                  if(text.length() > 0) {
                     text = text + " ";
                  }

                  text = text + currentItem.uri;
               }
            } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               text = this.describeTrack(this.playlist.getCurrentItem());
            }

            String shareText = text.length() == 0 ? this.getString(R.string.listening_to, TrackNames.getName(this, this.currentIndex)) : text;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(intent);
            handled = true;
            break;
         case R.id.shuffle_mode_off:
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.stop:
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }

            handled = true;
            break;
         default:
            handled = false;
            break;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   @Override
   public void onPause() {
      super.onPause();
      // The scroll position and playback state are saved on every pause, so restoreListPosition
      // finds them after any return to this screen.
      this.saveListPosition();
      this.retainingInstance = false;
   }

   /**
    * Shows heading, divider and text together for a non-empty value and hides all three otherwise.
    */
   private void updateInfoSection(int headingId, int lineId, int textId, String value) {
      View heading = this.trackInfoView.findViewById(headingId);
      View line = this.trackInfoView.findViewById(lineId);
      TextView textView = (TextView)this.trackInfoView.findViewById(textId);
      if(value != null && value.length() > 0) {
         if(heading != null) {
            heading.setVisibility(View.VISIBLE);
         }

         if(line != null) {
            line.setVisibility(View.VISIBLE);
         }

         if(textView != null) {
            textView.setText(value);
            textView.setVisibility(View.VISIBLE);
         }
      } else {
         if(heading != null) {
            heading.setVisibility(View.GONE);
         }

         if(line != null) {
            line.setVisibility(View.GONE);
         }

         if(textView != null) {
            textView.setVisibility(View.GONE);
         }
      }

   }

   /**
    * For dialog 2, copies the stored trackInfo strings into the view, hiding empty sections. For
    * dialog 3, starts loading: stream metadata for live streams, embedded tags read from the asset
    * for packaged files, MetadataLoader for other uris. Every loading path ends by replacing
    * dialog 3 with dialog 2; without an item, dialog 3 is only removed.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
               // An empty or missing title shows the track_has_no_title string.
               titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            this.updateInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackInfoArtist);
            this.updateInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackInfoAlbum);
            this.updateInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackInfoYear);
            this.updateInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.trackInfoShoutcast);
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if(descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // The scroll is restored only when a description is shown; posting lets the new
                  // text lay out before scrollTo runs.
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio594673.this.trackInfoScrollY);
                        }
                     });
                  }

                  return;
               }
            } else {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if(descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }

            return;
         }
      } else if(id == 3) {
         final AudioItem item = this.trackInfoItem;
         if(item != null) {
            if(item.type.isLiveStream()) {
               // A live stream whose uri equals lastBadHtml skips the fetch and shows the info
               // with empty metadata straight away.
               if(this.differsFromLastBad(item.uri)) {
                  this.trackInfoItem = item;
                  StreamInfoTask.ItemListener metadataListener = new StreamInfoTask.ItemListener() {
                     @Override
                     public void onLoaded(TrackInfo2 metadata) {
                        Audio594673.this.showTrackInfo(item, metadata);
                     }
                  };
                  StreamInfoTask task = new StreamInfoTask(metadataListener);
                  this.trackInfoTask = task;
                  task.execute(new String[]{item.uri});
                  return;
               }

               this.showTrackInfo(item, TrackInfo2.empty());
               return;
            }

            this.trackInfoItem = item;
            // Runs when tag reading ends. setTrackInfo first resets the fields and clears artist,
            // album and year, then the tag values fill them; a non-empty tag title replaces
            // item.title. The dialog swap is posted through the handler.
            TrackInfoListener tagListener = new TrackInfoListener() {
               @Override
               public void onTrackInfo(final TrackInfo info) {
                  Audio594673.this.trackInfoTask = null;
                  Audio594673.this.trackInfoItem = null;
                  if(Audio594673.this.handler != null) {
                     Audio594673.this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           Audio594673.this.removeDialog(3);
                           Audio594673.this.setTrackInfo(item, null);
                           if(info != null && info.title != null && info.title.length() > 0) {
                              Audio594673.this.trackInfoTitle = info.title;
                           }

                           Audio594673.this.trackInfoAlbum = info != null ? info.album : null;
                           Audio594673.this.trackInfoArtist = info != null ? info.artist : null;
                           Audio594673.this.trackInfoYear = info != null ? info.year : null;
                           Audio594673.this.trackInfoScrollY = 0;
                           Audio594673.this.showingTrackInfo = true;
                           Audio594673.this.showDialog(2);
                        }
                     });
                  }
               }
            };
            if(item.isAsset()) {
               AssetInfoTask task = new AssetInfoTask(tagListener);
               this.trackInfoTask = task;
               try {
                  String uri = item.uri;
                  // Asset path is the playlist folder, a slash and the uri; without a list the
                  // folder Audio594673 is used, and an empty folder leaves the uri alone.
                  String folder = this.playlist != null ? this.playlist.folder : "Audio594673";
                  String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                  task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  return;
               } catch(IOException e) {
                  e.printStackTrace();
                  this.trackInfoTask = null;
                  this.trackInfoItem = null;
                  if(this.handler != null) {
                     this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           Audio594673.this.removeDialog(3);
                           Audio594673.this.setTrackInfo(item, null);
                           Audio594673.this.trackInfoScrollY = 0;
                           Audio594673.this.showingTrackInfo = true;
                           Audio594673.this.showDialog(2);
                        }
                     });
                  }

                  return;
               }
            }

            // Anything that is not an asset is read through MetadataLoader from its uri.
            MetadataLoader task = new MetadataLoader(tagListener);
            this.trackInfoTask = task;
            task.execute(new String[]{item.uri});
            return;
         }

         // No item to load, for example after the loading dialog was cancelled, just removes
         // dialog 3.
         if(this.handler != null) {
            this.handler.post(new Runnable() {
               @Override
               public final void run() {
                  Audio594673.this.removeDialog(3);
               }
            });
         }
      }

   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Checks the submenu entry matching the current shuffle mode, read from the stored
      // preference first.
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if(shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if(subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if(subMenu != null) {
            // Anything other than ONE_TRACK or ALL_TRACKS checks the off entry.
            Playlist.RepeatMode mode = this.getRepeatMode();
            int checkedId = R.id.repeat_mode_off;
            switch(mode) {
               case ONE_TRACK:
                  checkedId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  checkedId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }

            MenuItem checkedItem = subMenu.findItem(checkedId);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 come from checkStorageAndSetSound; a grant sets the stored row with the
    * matching RingtoneManager type, a denial does nothing. The pending request is cleared
    * afterwards whatever the outcome, including for codes passed to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
         case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      this.pendingRequestType = -1;
      this.pendingItemIndex = -1;
   }

   /**
    * For expandable lists, follows the manager's last status: EXPANDED starts a new expansion,
    * SAVED reloads the JSON list with a max age of 86400000 ms, and any other status leaves the
    * list as it is.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio594673_PlaylistManager.readStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
         }

         if(status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
         }
      }

   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Besides the dialog texts, the scroll offset is written only while the info dialog is showing;
    * otherwise TrackInfoScrollY is absent and onCreate reads 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binds the audio service unless it is bound or a bind is already in flight, registers the
    * three local receivers, then refreshes the controls from whatever state is known; onStop
    * undoes the binding and the registrations.
    */
   @Override
   public void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if(!this.serviceBound && !this.bindPending) {
         this.bindPending = true;
         Intent intent = new Intent("com.mivorio.dev897117.app1034306.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }

      if(this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev897117.app1034306.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if(this.ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
         }
      }

      if(this.playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1034306.Audio594673.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev897117.app1034306.Audio594673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev897117.app1034306.Audio594673.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev897117.app1034306.Audio594673.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev897117.app1034306.Audio594673.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if(this.playlistReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
         }
      }

      this.updateControls();
   }

   /**
    * Saves an expandable list unless the manager is already saving or expanding. The cached views
    * are cleared so the next start looks them up again, the refresh progress is collapsed and the
    * blink stopped.
    */
   @Override
   public void onStop() {
      super.onStop();
      if(this.playlistExpandable && !Audio594673_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      if(this.serviceBound) {
         this.unbindService(this.audioConnection);
         this.serviceBound = false;
         this.bindPending = false;
      }

      if(this.audioServiceReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      this.titleView = null;
      this.seekBar = null;
      this.startProgress();
      this.stopBlink();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Each tick flips the elapsed-time label between VISIBLE (0) and INVISIBLE (4); INVISIBLE keeps
    * the label's space, so the controls do not shift while it blinks.
    */
   private Blinker blinker = new Blinker(new Runnable() {
      public final void run() {
         if(Audio594673.this.currentTimeView != null) {
            TextView view;
            int visibility;
            if(Audio594673.this.blinkVisible) {
               view = Audio594673.this.currentTimeView;
               visibility = 0;
            } else {
               view = Audio594673.this.currentTimeView;
               visibility = 4;
            }

            view.setVisibility(visibility);
            Audio594673.this.blinkVisible ^= true;
         }

      }
   });
   /**
    * Copies the service position into the seek bar and elapsed label, then reposts itself one
    * second later only while the service is playing, so the chain ends on its own after pause or
    * stop.
    */
   private Runnable progressUpdater = new Runnable() {
      public final void run() {
         if(Audio594673.this.audioService != null) {
            if(Audio594673.this.seekBar != null) {
               int position = Audio594673.this.audioService.getPosition();
               String text;
               if(position != -1) {
                  Audio594673.this.seekBar.setProgress(position);
                  text = TimeFormatter.format(position);
               } else {
                  Audio594673.this.seekBar.setProgress(position);
                  text = "0:00";
               }

               Audio594673.this.setCurrentTime(text);
               if(Audio594673.this.audioService.isPlaying()) {
                  Audio594673.this.seekBar.postDelayed(Audio594673.this.progressUpdater, 1000L);
               }
            }
         }
      }
   };

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.mivorio.dev897117.app1034306.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev897117.app1034306.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Handles the manager's answers. A loaded or expanded list replaces this.playlist, takes the
    * stored repeat and shuffle modes, is synced into the service and shown. attachToService is
    * decided before the replacement: the new list goes to the service only when the service has no
    * list or holds the same playlist as the old one. NOT_LOADED falls back to expanding.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean attachToService = true;
         if("com.mivorio.dev897117.app1034306.Audio594673.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            if(Audio594673.this.audioService == null || Audio594673.this.audioService.getPlaylist() != null && !Audio594673.this.audioService.getPlaylist().isSamePlaylist(Audio594673.this.playlist)) {
               attachToService = false;
            }

            Playlist.RepeatMode repeatMode = Audio594673.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio594673.this.getShuffleMode();
            Playlist loaded = Audio594673_PlaylistManager.getCurrentPlaylist();
            if(loaded != null) {
               Audio594673.this.playlist = loaded;
               Audio594673.this.playlist.repeatMode = repeatMode;
               Audio594673.this.playlist.shuffleMode = shuffleMode;
               Audio594673.this.syncServicePlaylist(Audio594673.this.playlist);
               Audio594673.this.showPlaylist();
               Audio594673.this.updateModeIcons();
               // A loaded list is saved straight back; expandPlaylist already asked the manager to
               // save through SAVE_AFTER_EXPANDING, so the expanded branch does not.
               Audio594673.this.savePlaylist();
               if(attachToService) {
                  Audio594673.this.audioService.setPlaylist(Audio594673.this.playlist);
                  Audio594673.this.audioService.resumePosition = 0;
               }

               Audio594673.this.updateControls();
               if(Audio594673.this.audioService != null && Audio594673.this.isPlayingCurrentList() && Audio594673.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                  Audio594673.this.startBlink();
               }
            }

            return;
         }

         if("com.mivorio.dev897117.app1034306.Audio594673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio594673.this.expandPlaylist();
            return;
         }

         if("com.mivorio.dev897117.app1034306.Audio594673.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(Audio594673.this.audioService == null || Audio594673.this.audioService.getPlaylist() != null && !Audio594673.this.audioService.getPlaylist().isSamePlaylist(Audio594673.this.playlist)) {
               attachToService = false;
            }

            Playlist.RepeatMode repeatMode = Audio594673.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio594673.this.getShuffleMode();
            Playlist expanded = Audio594673_PlaylistManager.getCurrentPlaylist();
            if(expanded != null) {
               Audio594673.this.playlist = expanded;
               Audio594673.this.playlist.repeatMode = repeatMode;
               Audio594673.this.playlist.shuffleMode = shuffleMode;
               Audio594673.this.syncServicePlaylist(Audio594673.this.playlist);
               Audio594673.this.showPlaylist();
               Audio594673.this.updateModeIcons();
               if(attachToService) {
                  Audio594673.this.audioService.setPlaylist(Audio594673.this.playlist);
                  Audio594673.this.audioService.resumePosition = 0;
               }
            }

            // Progress collapses even if the manager returned no list.
            Audio594673.this.startProgress();
            return;
         }

         // Only an ERROR carrying the status ERROR_EXPANDING collapses the progress; a status name
         // PlaylistStatus does not know makes valueOf throw.
         if(!"com.mivorio.dev897117.app1034306.Audio594673.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev897117.app1034306.Audio594673.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.mivorio.dev897117.app1034306.PlaylistManager.extra.STATUS");
            if(statusName != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch(status) {
                  case ERROR_EXPANDING:
                     Audio594673.this.startProgress();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Ignores every broadcast while the service plays another list. STATE_CHANGED maps the playback
    * state to buttons, blink and progress and redraws the rows; POSITION_CHANGED moves the bar and
    * elapsed label; NOW_PLAYING_TEXT_CHANGED updates the status; ERROR shows the message in the
    * status line.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!Audio594673.this.isPlayingCurrentList()) {
            return;
         }

         if("com.mivorio.dev897117.app1034306.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.STATE");
            intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.PLAYER_TYPE", 0);
            // A missing STATE extra or an unknown state name makes valueOf throw.
            switch(AudioService.PlaybackState.valueOf(stateName)) {
               case Preparing:
                  if(Audio594673.this.audioService != null) {
                     Audio594673.this.setStatusText(Audio594673.this.audioService.getNowPlayingText());
                  }

                  Audio594673.this.updatePlayPauseButtons(true);
                  Audio594673.this.stopBlink();
                  if(Audio594673.this.seekBar != null) {
                     Audio594673.this.seekBar.setProgress(0);
                  }

                  Audio594673.this.setCurrentTime("0:00");
                  break;
               case Stopped:
                  Audio594673.this.resetProgress();
                  Audio594673.this.updatePlayPauseButtons(false);
                  Audio594673.this.stopBlink();
                  // Stopping blanks the status unless it is the no_track placeholder, which stays.
                  if(Audio594673.this.statusText != null && !Audio594673.this.statusText.equals(Audio594673.this.getString(R.string.no_track))) {
                     Audio594673.this.setStatusText("");
                  }
                  break;
               case Playing:
                  Audio594673.this.updateControls();
                  Audio594673.this.updatePlayPauseButtons(true);
                  Audio594673.this.stopBlink();
                  break;
               case Paused:
                  Audio594673.this.updatePlayPauseButtons(false);
                  Audio594673.this.startBlink();
                  break;
               default:
                  break;
            }

            RecyclerView.Adapter adapter = Audio594673.this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }

            return;
         }

         if("com.mivorio.dev897117.app1034306.broadcast.POSITION_CHANGED".equals(action)) {
            if(Audio594673.this.seekBar != null) {
               int position = intent.getIntExtra("com.mivorio.dev897117.app1034306.extra.SEEK_POSITION", 0);
               Audio594673.this.seekBar.setProgress(position);
               Audio594673.this.setCurrentTime(TimeFormatter.format(position));
            }

            return;
         }

         if("com.mivorio.dev897117.app1034306.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlaying = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.NOW_PLAYING_TEXT");
            if(nowPlaying != null && nowPlaying.length() != 0) {
               // A non-empty text arriving while stopped is blanked if real status text is
               // showing, matching the Stopped branch; an empty or missing text shows no_track.
               if(Audio594673.this.audioService != null && Audio594673.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio594673.this.statusText != null && !Audio594673.this.statusText.equals(Audio594673.this.getString(R.string.no_track))) {
                  nowPlaying = "";
               }
            } else {
               nowPlaying = Audio594673.this.getString(R.string.no_track);
            }

            Audio594673.this.setStatusText(nowPlaying);
            return;
         }

         if(!"com.mivorio.dev897117.app1034306.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev897117.app1034306.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               Audio594673.this.setStatusText(errorMessage);
            }
         }
      }
   }

   // Brings the cache states of the playlist's tracks in line with the files on disk and the player state.
   final class CacheSyncTask extends AsyncTask {
      Audio594673 activity;

      /**
       * Walks the activity's list, stopping early once cancelled. Pinned entries whose file is
       * gone or whose cache is disabled lose the flag; DOWNLOADED entries gain it if the file
       * exists or fall back to NONE; queued entries start downloading when auto-download is on;
       * PLAYING or STREAMING entries that are not the service's current track become STOPPED.
       * Returns whether any entry changed.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist currentPlaylist = this.activity.playlist;
         boolean changed = false;
         if(currentPlaylist != null && this.activity.cacheService != null) {
            boolean storageAvailable = CachePreferences.isCacheEnabled();
            boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
            if(this.activity.audioService != null) {
               boolean sameList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
               // Only the service's current item of this list is matched as the playing track; for
               // another list, isPlayingTrack is never acted on because every use also requires
               // sameList.
               AudioItem playingItem = sameList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = this.activity.playlist.size();
               changed = false;
               for(int i = 0; i < count && !this.isCancelled(); i++) {
                  AudioItem track = this.activity.playlist.getItem(i);
                  if(track != null) {
                     String uri = track.uri;
                     boolean isPlayingTrack = track.isSameItem(playingItem);
                     if(this.activity.cacheService.isInCache(uri)) {
                        CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                        if(cacheItem.pinned) {
                           if(!(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName))) {
                              this.activity.cacheService.setItemFlag(uri, false);
                              changed = true;
                           }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                              this.activity.cacheService.setItemFlag(uri, true);
                           } else {
                              this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        if(downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                           if(track.isDownloadable() && !track.type.isLiveStream()) {
                              this.activity.cacheService.downloadFile(track.uri);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !isPlayingTrack)) {
                           this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The service's current track of this list is then marked STREAMING or
                     // PLAYING while playing, or PAUSED when paused.
                     if(sameList && isPlayingTrack) {
                        AudioCacheService service;
                        CacheItem.CacheState playState;
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              service = this.activity.cacheService;
                              playState = CacheItem.CacheState.STREAMING;
                           } else {
                              service = this.activity.cacheService;
                              playState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           // Neither playing nor paused: the current track keeps the state the
                           // cache pass gave it.
                           if(!this.activity.audioService.isPaused()) {
                              continue;
                           }

                           service = this.activity.cacheService;
                           playState = CacheItem.CacheState.PAUSED;
                        }

                        service.setItemState(uri, playState);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without a service only the pinned and downloaded checks run, and no playback
               // states are touched.
               int count = this.activity.playlist.size();
               changed = false;
               for(int i = 0; i < count && !this.isCancelled(); i++) {
                  AudioItem track = this.activity.playlist.getItem(i);
                  if(track != null) {
                     String uri = track.uri;
                     if(this.activity.cacheService.isInCache(uri)) {
                        CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                        if(cacheItem.pinned) {
                           if(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                              continue;
                           }

                           this.activity.cacheService.setItemFlag(uri, false);
                        } else {
                           if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                              this.activity.cacheService.setItemFlag(uri, true);
                           } else {
                              this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         } else if(this.activity.playlist != null) {
            AudioCacheService service = this.activity.cacheService;
         }

         return changed;
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * Redraws the rows only for a run that was not cancelled and changed something.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }
}
