package com.mivorio.dev897117.app1034306;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String ACTION = "com.mivorio.dev897117.app1034306.audio.action.";
    private static final String EXTRA = "com.mivorio.dev897117.app1034306.extra.";
    private static final String BROADCAST = "com.mivorio.dev897117.app1034306.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every data source plays for one second; the asset, file and stream tracks of Audio594616.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        playlist = new Playlist.PlaylistExpander("Audio594616/playlist_1", null).addTracks(app,
                R.array.Audio594616_track_files, R.array.Audio594616_track_titles,
                R.array.Audio594616_track_descriptions, R.array.Audio594616_track_types).build();
        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        filter.addAction(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(BROADCAST + "TRACK_CHANGED");
        filter.addAction(BROADCAST + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action, int index) {
        send(new Intent(ACTION + action).putExtra(EXTRA + "TRACK_INDEX", index));
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent i : broadcasts) {
            if (i.getAction().equals(BROADCAST + action)) {
                found = i;
            }
        }
        return found;
    }

    @Test
    public void playPauseResumeStop() {
        service.setPlaylist(playlist);
        send("PLAY", 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Quiet Moment", service.getNowPlayingText());
        assertEquals("Playing", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        assertTrue(service.hasTrack());
        assertFalse(service.isStreaming());
        assertEquals(1000, service.getDuration());
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertTrue(open.getComponent().getClassName().endsWith(".Audio594616"));
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send("PAUSE", 0);
        assertTrue(service.isPaused());
        send("PLAY", 0);
        assertTrue(service.isPlaying());
        assertEquals(1, broadcasts.stream().filter(i -> i.getAction().endsWith("TRACK_CHANGED")).count());

        send("STOP", 0);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextPreviousAndCompletionByRepeatMode() {
        service.setPlaylist(playlist);
        send("PLAY", 0);
        send("NEXT", 0);
        assertEquals("Evening Walk", service.getCurrentItem().title);
        assertTrue(service.isStreaming());
        send("PREVIOUS", 0);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isStopped());
    }

    @Test
    public void unplayableItemGivesErrorAndStopped() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(1)), new IOException("gone"));
        service.setPlaylist(playlist);
        send("PLAY", 1);
        assertEquals("Unable to play Evening Walk", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
    }

    @Test
    public void downloadThenPlayWaitsForItsPlaylist() {
        Intent load = new Intent("com.mivorio.dev897117.app1034306.Audio594616.PlaylistManager.action.LOAD")
                .setClassName(app, app.getPackageName() + ".Audio594616_PlaylistManager");
        Intent play = new Intent(ACTION + "PLAY").putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", playlist.id).putExtra(EXTRA + "TITLE", "Evening Walk")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        send(play);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertEquals("Evening Walk", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertTrue(service.isStopped());

        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Once expanded, the loaded copy is dropped, so the next request for it loads it again.
        AudioService.onPlaylistExpanded(playlist);
        service.setPlaylist(null);
        send(play);
        assertNull(service.getPlaylist());
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
    }
}
