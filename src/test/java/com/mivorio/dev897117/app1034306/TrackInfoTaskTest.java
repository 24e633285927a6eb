/*
 * Exercises the three track-info tasks under Robolectric, checking what each one reports to its
 * listener. A loopback HTTP server answers /7.html with whatever the page field holds at request
 * time. The shared events list records, in order, every TrackInfo2 and every "url code" string
 * from the listener. run and finish wait for the background work and then drain the main looper,
 * so every callback has arrived before the assertions read the lists.
 */
package com.mivorio.dev897117.app1034306;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * A new server is started before each test and stopped after it, so no state carries over
     * between tests.
     */
    private HttpServer server;
    /**
     * When this is null the handler answers 404 with no body; otherwise it answers 200 with the
     * UTF-8 bytes of the page.
     */
    private String page;
    /**
     * A null TrackInfo2 passed to onLoaded is recorded as a null entry, which the failure test
     * relies on.
     */
    private final List<Object> events = new ArrayList<>();
    private final StreamInfoTask.ItemListener listener = new StreamInfoTask.ItemListener() {
        public void onLoaded(TrackInfo2 info) {
            events.add(info);
        }

        public void onError(String url, int code) {
            events.add(url + " " + code);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and stream() reads back the port that was
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, which matches the empty array
            // written on a 404.
            exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String stream() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live;stream.mp3";
    }

    /** Starts the task through the raw base type, as screen 594639 does. */
    private void run(TrackInfoTask task, Object arg) throws Exception {
        finish(task.execute(arg));
    }

    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get() blocks until the background work is done, but onPostExecute is posted to the
        // paused main looper, so idle() is needed before the listener runs.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamStatusIsParsedFromTheStatusPage() throws Exception {
        // The test expects the six leading numbers to map, in order, to current, status, peak,
        // max, unique and bitrate, and everything after the sixth comma to be the title, including
        // its own comma.
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,9,128,Artist - Song, live</body></html>";
        run(new StreamInfoTask(listener), stream());
        TrackInfo2 info = (TrackInfo2) events.get(0);
        assertEquals(1, events.size());
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, live", info.getSongTitle());
    }

    @Test
    public void failuresReportTheirCodeThenNull() throws Exception {
        // Each failure is expected to give two events: an onError with the code (-1 for the 404,
        // -3 for a page with no status line), then an onLoaded with null.
        page = null;
        run(new StreamInfoTask(listener), stream());
        page = "<html><body>Not a status page</body></html>";
        run(new StreamInfoTask(listener), stream());
        List<Object> expected = new ArrayList<>();
        expected.add(stream() + " -1");
        expected.add(null);
        expected.add(stream() + " -3");
        expected.add(null);
        assertEquals(expected, events);
    }

    @Test
    public void tagsAreReadFromUrlsAndAssets() throws Exception {
        List<TrackInfo> tags = new ArrayList<>();
        String url = "http://127.0.0.1/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        run(new MetadataLoader(tags::add), url);
        // Making setDataSource throw for this path is expected to give a null result, checked as
        // tags.get(1).
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"), new IllegalArgumentException());
        run(new MetadataLoader(tags::add), "/sdcard/broken.mp3");
        // With no metadata registered, the loader is expected to give a TrackInfo whose fields are
        // all null, checked as tags.get(2).
        run(new MetadataLoader(tags::add), "/sdcard/untagged.mp3");

        // Records its closing: a real close needs java.io opened to Robolectric on Java 17.
        boolean[] closed = {false};
        ParcelFileDescriptor pfd = new ParcelFileDescriptor(ParcelFileDescriptor.open(
                File.createTempFile("asset", ".mp3"), ParcelFileDescriptor.MODE_READ_ONLY)) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // The offset 0 and length 10 must match the DataSource key below, or the shadow finds no
        // metadata for this descriptor.
        AssetFileDescriptor afd = new AssetFileDescriptor(pfd, 0, 10);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), 0, 10),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bundled");
        finish(new AssetInfoTask(tags::add).execute(afd));

        TrackInfo info = tags.get(0);
        assertEquals("Song Artist Album 1999", info.title + " " + info.artist + " " + info.album + " " + info.year);
        assertNull(tags.get(1));
        info = tags.get(2);
        assertEquals("null null null null", info.title + " " + info.artist + " " + info.album + " " + info.year);
        assertEquals("Bundled", tags.get(3).album);
        assertNull(tags.get(3).title);
        // Proves that AssetInfoTask closes the descriptor it was given.
        assertTrue(closed[0]);
    }
}
