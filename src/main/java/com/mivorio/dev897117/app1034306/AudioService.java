/*
 * Drives one MediaPlayer over the held playlist with a small state machine: playIndex builds and
 * prepares a new player asynchronously, onPrepared starts it if startWhenPrepared is still set,
 * and completion or error moves on or stops. Every state change goes through setState. On any
 * state but Stopped, setState keeps the service in the foreground with a fresh notification; on
 * Stopped it leaves the foreground and stops itself, and it always broadcasts the state. A PLAY
 * for a playlist not yet held waits in pendingPlaylistId until a PlaylistManager hands the
 * playlist over through the static onPlaylistLoaded, which hops to the main thread to reach the
 * running instance.
 */
package com.mivorio.dev897117.app1034306;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player. Screens bind it to read its state and hand it their playlist, and start it with the PLAY, PAUSE,
 * STOP, NEXT and PREVIOUS actions. It plays the held playlist with one MediaPlayer, reports through local
 * broadcasts and shows an ongoing notification while it has a track.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Action, extra and broadcast names are these prefixes plus a word such as PLAY, TRACK_INDEX
     * or STATE_CHANGED.
     */
    private static final String ACTION = "com.mivorio.dev897117.app1034306.audio.action.";
    private static final String EXTRA = "com.mivorio.dev897117.app1034306.extra.";
    private static final String BROADCAST = "com.mivorio.dev897117.app1034306.broadcast.";
    private static final String CHANNEL = "audio_player";

    /** The last fresh playlist a PlaylistManager loaded; it leaves when its expanded version replaces it. */
    private static volatile Playlist loadedPlaylist;
    /** The running service, for the hand-over of a loaded playlist. Main thread only. */
    private static AudioService instance;

    /** The track index an automatic start plays (see setAutoResume). */
    public int resumePosition;

    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer; the calls that need a prepared player check it
     * through hasTrack.
     */
    private boolean prepared;
    /**
     * Read by onPrepared: set whenever a track is to play, cleared by pausing during preparation
     * so the track loads but does not start.
     */
    private boolean startWhenPrepared;
    /**
     * Together with pendingPlaylistId it decides whether playLoaded starts playback; stop clears
     * the id but not this flag.
     */
    private boolean autoResume;
    /** Id of the playlist a download-then-play PLAY waits for, or null. */
    private String pendingPlaylistId;
    /**
     * Used only while no playlist is held; a held playlist's own repeatMode takes precedence.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;

    /**
     * Called by a PlaylistManager (on its worker thread) with a freshly loaded playlist. The service keeps it, and
     * a download-then-play that waits for this playlist then plays.
     */
    public static void onPlaylistLoaded(final Playlist p) {
        if (p == null) {
            return;
        }
        // Stored before the post, so a PLAY that reaches the main thread first can already find
        // it.
        loadedPlaylist = p;
        // instance belongs to the main thread, so the hand-over is posted there instead of
        // touching it from the caller's worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.playLoaded(p);
                }
            }
        });
    }

    /** Called by a PlaylistManager after it expanded source; the kept copy of source is dropped. */
    public static void onPlaylistExpanded(Playlist source) {
        if (source != null && source.isSamePlaylist(loadedPlaylist)) {
            // A later PLAY for this id then waits for the expanded playlist's onPlaylistLoaded
            // instead of taking the unexpanded copy.
            loadedPlaylist = null;
        }
    }

    static String assetPath(String folder, String uri) {
        // For folder music and uri a.mp3 this is music/a.mp3; a null or empty folder leaves the
        // uri as is.
        return folder == null || folder.isEmpty() ? uri : folder + "/" + uri;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from Android O on, and the foreground notification there
        // needs its channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        // Unknown or missing actions fall through and do nothing; START_NOT_STICKY means the
        // system does not recreate the service to redeliver a start after killing it.
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                // The track changes only when playlist.next returns true; playIndex then plays the
                // index it left as current.
                playIndex(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                playIndex(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void play(Intent intent) {
        // Without the extra, the track at index 0 is played.
        final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
        final String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // The playlist switch happens only when an id is given and differs from the held one;
        // without an id the held playlist is used.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Download-then-play for a playlist the service does not hold: take the loaded one, or have its
            // PlaylistManager load it and play once onPlaylistLoaded delivers it.
            final Playlist loaded = loadedPlaylist;
            if (loaded != null && playlistId.equals(loaded.id)) {
                // A matching loaded playlist is taken at once, and the request carries on below as
                // an ordinary PLAY.
                setPlaylist(loaded);
            } else {
                pendingPlaylistId = playlistId;
                resumePosition = index;
                // playLoaded will start resumePosition when the playlist with this id arrives.
                autoResume = true;
                final String title = intent.getStringExtra(EXTRA + "TITLE");
                setNowPlayingText(title != null ? title : "");
                final PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                // Without a load intent the service just waits for onPlaylistLoaded.
                if (load != null) {
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                        // A cancelled load intent ends the wait and broadcasts ERROR with no
                        // message.
                        fail(null);
                    }
                }
                return;
            }
        }
        // Continue if paused on the same track.
        if (state == PlaybackState.Paused && playlist != null && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            // A paused track is continued rather than reloaded when the requested index holds the
            // same item, compared by uri, type and title.
            playlist.setCurrentIndex(index);
            if (prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // Paused during preparation: the player is still preparing, so onPrepared will
                // start it.
                startWhenPrepared = true;
                setState(PlaybackState.Preparing);
            }
            return;
        }
        playIndex(index);
    }

    private void playLoaded(Playlist p) {
        if (autoResume && p.id != null && p.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            autoResume = false;
            setPlaylist(p);
            playIndex(resumePosition);
        }
    }

    private void playIndex(int index) {
        final AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // When no playlist is held or getItem gives null, nothing changes.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Releasing first also clears prepared, so hasTrack is false until the new player is
        // ready.
        releasePlayer();
        currentItem = item;
        startWhenPrepared = true;
        // The text is set before setState so that the foreground notification built there shows
        // the new track.
        setNowPlayingText(item.title != null ? item.title : item.uri);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(assetPath(playlist.folder, item.uri));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Preparation completes later through onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Bad data sources and unreadable assets end in fail with the now-playing text, which
            // is the title or else the uri.
            fail(getString(R.string.unable_to_play, nowPlayingText));
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // The pause button shows while preparing, so loading can be interrupted.
            startWhenPrepared = false;
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Clearing the pending id keeps a playlist that arrives later from starting playback.
        pendingPlaylistId = null;
        setState(PlaybackState.Stopped);
    }

    private void fail(String message) {
        releasePlayer();
        final Intent error = new Intent(BROADCAST + "ERROR");
        // message may be null, as after a cancelled load.
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast(error);
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startWhenPrepared) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The held playlist's repeat mode decides: the same track again, the next one, or the first after the last.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playIndex(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.unable_to_play, nowPlayingText));
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (state == PlaybackState.Stopped) {
            // Stays alive while a screen is bound.
            stopForeground(true);
            stopSelf();
        } else {
            // Every state but Stopped re-posts the notification, which is how new now-playing text
            // reaches it.
            startForeground(R.id.audio_player_notification, buildNotification());
        }
        final Intent changed = new Intent(BROADCAST + "STATE_CHANGED");
        changed.putExtra(EXTRA + "STATE", state.name());
        // The player type extra is always STREAM's ordinal.
        changed.putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcast(changed);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        final Intent changed = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        changed.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        broadcast(changed);
    }

    private void broadcast(Intent intent) {
        // Every category on the intent has to be in a filter for it to match, so receivers'
        // filters must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Shows the now-playing text; a tap opens the launcher screen. */
    private Notification buildNotification() {
        final Intent open = new Intent(this, Audio594616.class);
        open.putExtra("fromNotification", true);
        // FLAG_IMMUTABLE is only passed from Android M on, where it exists.
        final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        return new NotificationCompat.Builder(getApplicationContext(), CHANNEL)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, flags))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Holds p from now on; playback is started only by PLAY. */
    public void setPlaylist(Playlist p) {
        playlist = p;
    }

    public int getDuration() {
        // -1 means either no prepared track or a live stream, which has no length.
        return hasTrack() && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
            final Intent changed = new Intent(BROADCAST + "POSITION_CHANGED");
            changed.putExtra(EXTRA + "SEEK_POSITION", ms);
            broadcast(changed);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A prepared track is in the player, so duration, position and now-playing text hold. */
    public boolean hasTrack() {
        // While paused during preparation, prepared is still false, so this is false too.
        return prepared && state != PlaybackState.Stopped;
    }

    /** The current track plays from a URL rather than from a bundled asset. */
    public boolean isStreaming() {
        // Streams, remote files and playlists count; assets do not.
        return hasTrack() && currentItem.isRemote();
    }

    /** Arms or disarms the automatic start at resumePosition when a waited-for playlist arrives. */
    public void setAutoResume(boolean on) {
        autoResume = on;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode m) {
        repeatMode = m;
        // setPlaylist does not copy this field into a later playlist, which keeps its own mode.
        if (playlist != null) {
            playlist.repeatMode = m;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }
}
