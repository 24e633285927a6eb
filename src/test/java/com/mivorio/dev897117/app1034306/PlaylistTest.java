/*
 * Exercises Playlist, PlaylistExpander, AudioItem and PlaylistAdapter directly, without the
 * manager service. Most tests build the launcher's three-track playlist from the Audio594616
 * resource arrays: an asset, a downloadable file and a live stream, in that order. On it they
 * check navigation at the ends, shuffle, index lookups and track types. The expansion test serves
 * an M3U from a local HttpServer, and the last test lays out a RecyclerView to check the rows and
 * their tap and long-press callbacks.
 */
package com.mivorio.dev897117.app1034306;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The playlist rules the screens and the player rest on, the M3U expansion and the track list rows. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call builds a new Playlist with new items from the same arrays. Two calls give separate
     * playlists whose items compare equal, which the shuffle and lookup tests rely on.
     */
    private Playlist launcherPlaylist() {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(app);
        e.id = "Audio594616/playlist_1";
        return e.addTracks(app, R.array.Audio594616_track_files, R.array.Audio594616_track_titles,
                R.array.Audio594616_track_descriptions, R.array.Audio594616_track_types).build();
    }

    @Test
    public void nextAndPreviousAtTheEnds() {
        Playlist p = launcherPlaylist();
        // A new playlist starts at index 0, and with the default repeat mode previous returns
        // false at the first track.
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());
        p.setCurrentIndex(2);
        // At the last track with the default repeat mode, next returns false and keeps the index
        // at 2.
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        // With ONE_TRACK, a COMPLETED advance replays the current track: next returns true, but
        // the index stays 2.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        // ALL_TRACKS wraps both ways: a MANUAL next from 2 goes to 0, and previous from 0 goes
        // back to 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheItemsAndTheCurrentItem() {
        Playlist p = launcherPlaylist();
        Playlist same = launcherPlaylist();
        p.setCurrentIndex(1);
        // The current item is taken before shuffling and compared afterwards, wherever the shuffle
        // has moved it.
        AudioItem current = p.getCurrentItem();
        p.shuffle();
        assertEquals(current, p.getCurrentItem());
        // A set of URIs of size 3 shows that shuffling neither lost nor doubled a track, and
        // indexOf shows that every item comes from the original list.
        HashSet<String> uris = new HashSet<>();
        for (int i = 0; i < p.size(); i++) {
            uris.add(p.getUri(i));
            assertTrue(same.indexOf(p.getItem(i)) >= 0);
        }
        assertEquals(3, uris.size());
        // The shuffled list is still the same playlist as a fresh build, but matches tells the two
        // apart after shuffling, and a null playlist is never the same.
        assertTrue(p.isSamePlaylist(same) && !p.matches(same) && !p.isSamePlaylist(null));
    }

    @Test
    public void indexLookups() {
        Playlist p = launcherPlaylist();
        // Indexes outside 0..size-1 on either side give null instead of throwing.
        assertNull(p.getItem(3));
        assertNull(p.getItem(-1));
        assertEquals(1, p.indexOfUri("http://localhost:8000/evening.mp3"));
        // indexOf finds an item from another build of the same arrays, so it compares items by
        // value, not by reference.
        assertEquals(2, p.indexOf(launcherPlaylist().getItem(2)));
        // An empty item is in no playlist, so indexOf gives -1.
        assertEquals(-1, p.indexOf(AudioItem.empty()));
        // areSame is false when one side is null and for two different tracks.
        assertFalse(AudioItem.areSame(null, p.getItem(0)) || AudioItem.areSame(p.getItem(0), p.getItem(1)));
    }

    @Test
    public void trackTypesParseAndTellAssetRemoteStreamAndExpandable() {
        // parse trims spaces and ignores case, so " Asset " gives ASSET.
        assertEquals(AudioItem.TrackType.ASSET, AudioItem.TrackType.parse(" Asset "));
        assertTrue(AudioItem.TrackType.parse("STREAM").isLiveStream());
        assertTrue(AudioItem.TrackType.parse("playlist").isExpandable());
        AudioItem asset = launcherPlaylist().getItem(0);
        AudioItem file = launcherPlaylist().getItem(1);
        assertTrue(asset.isAsset() && !asset.isRemote() && !asset.isDownloadable());
        assertTrue(file.isRemote() && file.isDownloadable());
        // isExpandable over the resource arrays is false for the launcher, whose types hold no
        // playlist-type row.
        assertFalse(Playlist.isExpandable(app, R.array.Audio594616_track_types, R.array.Audio594616_track_files));
    }

    @Test
    public void expandFetchesTheM3uEntriesAndFailsWithoutThem() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", x -> {
            // The body has a relative entry titled by #EXTINF, a blank line, and an absolute entry
            // with no #EXTINF. The checks show the relative entry resolved against the M3U's URL,
            // the blank line skipped, and the untitled entry given the playlist row's title, List.
            byte[] body = "#EXTM3U\n#EXTINF:12,First\none.mp3\n\nhttp://localhost/two.mp3\n".getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The four arrays are parallel, one entry per row. The playlist row is replaced by the
            // tracks its M3U lists, so x.mp3 plus two entries make 3.
            Playlist p = new Playlist.PlaylistExpander("a/b", "t").expand(
                    new String[] {"x.mp3", base + "/list.m3u"}, new String[] {"X", "List"},
                    new String[] {"", "d"}, new String[] {"asset", "playlist"}).build();
            assertEquals(3, p.size());
            assertEquals("First", p.getItem(1).title);
            assertEquals(base + "/one.mp3", p.getUri(1));
            assertEquals("List", p.getItem(2).title);
            assertTrue(p.getItem(2).isDownloadable());
            // No context serves /none.m3u, so the server answers 404. A playlist row whose M3U
            // cannot be fetched makes build return null rather than a shorter playlist.
            assertNull(new Playlist.PlaylistExpander("a/b", "t").expand(new String[] {base + "/none.m3u"},
                    new String[] {"L"}, new String[] {""}, new String[] {"playlist"}).build());
        } finally {
            // Stopping in finally frees the port and the server thread even when an assertion
            // fails.
            server.stop(0);
        }
    }

    @Test
    public void rowsShowTheTracksAndReportTapsAndLongPresses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> clicks = new ArrayList<>();
        List<Integer> menus = new ArrayList<>();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter takes a context-menu callback with (menu, position), a click callback with
        // the position, the playlist and the row layout. Both callbacks here record the adapter
        // position.
        list.setAdapter(new PlaylistAdapter(activity, (ContextMenu menu, int position) -> menus.add(position),
                clicks::add, launcherPlaylist(), R.layout.audio_list_row_audio594616));
        activity.setContentView(list);
        // An exact 480 by 800 measure and layout makes the RecyclerView create and bind its rows,
        // so child 1 is the row of the second track.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(1);
        assertEquals("Evening Walk", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("A track downloaded from the local server.",
                ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        // A tap and a long press on row 1 must each report position 1 to their own callback.
        row.performClick();
        row.performLongClick();
        assertEquals(1, (int) clicks.get(0));
        assertEquals(1, (int) menus.get(0));
    }
}
