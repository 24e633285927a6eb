/*
 * Runs the launcher's Audio594616_PlaylistManager service synchronously. Each request intent is
 * passed straight to onHandleIntent, and the main looper is then idled so LocalBroadcastManager
 * delivers the manager's broadcasts into got. The checks read the last broadcast and its extras,
 * the status the manager stores, and the current playlist held in the manager's static state.
 * Tests set and clear that static state themselves. Request actions and broadcast names are built
 * from getPrefix(), while extras use a fixed prefix.
 */
package com.mivorio.dev897117.app1034306;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The launcher's PlaylistManager: load, expand, save and cancel, seen through its broadcasts and status. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extras use this fixed prefix without the screen name, while actions and broadcasts use
     * getPrefix(). Both must match the manager's keys exactly, or the extras read as absent.
     */
    private static final String EXTRA = "com.mivorio.dev897117.app1034306.PlaylistManager.extra.";
    private final String prefix = Audio594616_PlaylistManager.getPrefix();
    private final List<Intent> got = new ArrayList<>();
    private Application app;
    private Audio594616_PlaylistManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A filter must list every category an intent carries, so adding CATEGORY_DEFAULT lets
        // broadcasts that carry it match.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // The receiver is registered on the application's LocalBroadcastManager, and it is called
        // only when the main looper runs.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        }, filter);
        // create() runs only onCreate; no start command is issued, and requests reach the service
        // through run().
        manager = Robolectric.buildService(Audio594616_PlaylistManager.class).create().get();
    }

    /**
     * Clears earlier broadcasts, handles the intent on the test thread, idles the main looper so
     * local broadcasts arrive, and returns the last one. got keeps all of them for checks on
     * earlier broadcasts. A request that broadcasts nothing makes got.get(-1) throw, failing the
     * test.
     */
    private Intent run(Intent i) {
        got.clear();
        manager.onHandleIntent(i);
        shadowOf(Looper.getMainLooper()).idle();
        return got.get(got.size() - 1);
    }

    /**
     * Sets an empty launcher playlist with a known id as current, then asks the manager to expand
     * the four per-track resource arrays into it. The result is saved to p.json only when save is
     * true. The id set here comes back on the expanded broadcast.
     */
    private Intent expand(boolean save) {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(app);
        e.id = "Audio594616/playlist_1";
        // The playlist to expand is set as current before the request is handled.
        Audio594616_PlaylistManager.setCurrentPlaylist(e.build());
        Intent i = new Intent(prefix + "action.EXPAND").putExtra(EXTRA + "FILENAME", "p.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio594616_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio594616_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio594616_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio594616_track_types);
        return run(i);
    }

    @Test
    public void expandAndSaveThenLoadGivesTheSameTracks() {
        Intent expanded = expand(true);
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", expanded.getAction());
        // got.get(0) is the first broadcast of this request, so expansion is reported before the
        // save.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", got.get(0).getAction());
        assertEquals("Audio594616/playlist_1", got.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, Audio594616_PlaylistManager.readStatus(app));
        Playlist saved = Audio594616_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, saved.size());

        // Clearing the current playlist leaves the load below as the only source of its tracks.
        Audio594616_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = run(Audio594616_PlaylistManager.createLoadIntent(app, "p.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        // A playlist read back from its file counts as FRESH, not SAVED.
        assertEquals(PlaylistStatus.FRESH, Audio594616_PlaylistManager.readStatus(app));
        Playlist p = Audio594616_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio594616", p.folder);
        // hasSameOrder compares with the saved playlist track by track, so the round trip through
        // the file keeps the order.
        assertTrue(p.hasSameOrder(saved));
        assertEquals("Local Radio", p.getItem(2).title);
        // Track types survive the file: row 2 is a live stream, row 0 an asset and row 1 a
        // downloadable file.
        assertTrue(p.getItem(2).type.isLiveStream() && p.getItem(0).isAsset() && p.getItem(1).isDownloadable());
    }

    @Test
    public void missingOrStaleFileIsNotLoaded() throws Exception {
        Intent missing = run(Audio594616_PlaylistManager.createLoadIntent(app, "none.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        expand(true);
        // The saved file is read back as JSON, given the early timestamp 1 and written again. Only
        // its age differs from what the manager saved.
        Path file = app.getFileStreamPath("p.json").toPath();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file)));
        Files.write(file, json.put("timestamp", 1L).toString().getBytes());
        // Built by hand with only FILENAME, this load is refused for the old timestamp, and the
        // stored status becomes STALE.
        Intent stale = run(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "p.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals(PlaylistStatus.STALE, Audio594616_PlaylistManager.readStatus(app));
        // The same file with no age limit still loads.
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED",
                run(Audio594616_PlaylistManager.createLoadIntent(app, "p.json")).getAction());
    }

    @Test
    public void fileThatIsNoPlaylistEndsTheLoadAsErrorNotLoading() throws Exception {
        // Text that is not JSON replaces the file, so the load fails while reading it rather than
        // for a missing file.
        try (OutputStream out = app.openFileOutput("p.json", Context.MODE_PRIVATE)) {
            out.write("no playlist".getBytes());
        }
        Intent notLoaded = run(Audio594616_PlaylistManager.createLoadIntent(app, "p.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
        // After the failure the status no longer counts as loading. ScreenTest shows that a
        // LOADING status left behind keeps a new screen without a playlist.
        assertFalse(Audio594616_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void cancelEndsTheNextLoadAsCancelled() {
        // Expanding without saving sets the status to EXPANDED and writes no file.
        expand(false);
        assertEquals(PlaylistStatus.EXPANDED, Audio594616_PlaylistManager.readStatus(app));
        assertTrue(!app.getFileStreamPath("p.json").exists());

        // Cancel is delivered through onStartCommand rather than onHandleIntent. The load handled
        // next then ends in an ERROR broadcast with CANCELLED_LOADING instead of
        // PLAYLIST_NOT_LOADED.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        Intent error = run(Audio594616_PlaylistManager.createLoadIntent(app, "p.json"));
        assertEquals(prefix + "broadcast.ERROR", error.getAction());
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
    }
}
