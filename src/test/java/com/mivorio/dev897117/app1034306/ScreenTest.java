/*
 * Runs the same Robolectric tests against every audio screen class listed by screens(), with one
 * ScreenTest instance per screen. launch() reads the screen's string arrays by name through
 * array() and id(), and replaces the LocalBroadcastManager singleton. It records the
 * PlaylistManager's broadcasts into a shared list, serves the M3U over a local HttpServer when the
 * screen has one, then starts the screen and runs its manager. runManager() must follow any step
 * that starts services: it drains the started-service queue, hands manager and AudioService
 * intents to their targets, and idles the main looper. Tests drive the screen through select(),
 * trackInfo() and item(), and stopServer() shuts down any server a test opened.
 */
package com.mivorio.dev897117.app1034306;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of an audio screen, started from that screen under Robolectric: list, play, repeat and shuffle,
 * track info, ringtone, share, refresh, and the errors the screen reports. Per-screen resources are found by
 * the screen's class name.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * The name pattern {0} labels each run with the screen class, so a failure shows which screen
     * it came from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each one-element row is passed to the constructor as a single argument, so every @Test
        // below runs once for each class listed.
        return Arrays.asList(new Object[][] {
                {Audio594615.class},
                {Audio594616.class},
                {Audio594617.class},
                {Audio594618.class},
                {Audio594619.class},
                {Audio594620.class},
                {Audio594621.class},
                {Audio594622.class},
                {Audio594623.class},
                {Audio594624.class},
                {Audio594625.class},
                {Audio594626.class},
                {Audio594627.class},
                {Audio594628.class},
                {Audio594629.class},
                {Audio594631.class},
                {Audio594632.class},
                {Audio594633.class},
                {Audio594634.class},
                {Audio594635.class},
                {Audio594636.class},
                {Audio594637.class},
                {Audio594638.class},
                {Audio594639.class},
                {Audio594640.class},
                {Audio594641.class},
                {Audio594642.class},
                {Audio594643.class},
                {Audio594644.class},
                {Audio594645.class},
                {Audio594646.class},
                {Audio594647.class},
                {Audio594648.class},
                {Audio594649.class},
                {Audio594650.class},
                {Audio594651.class},
                {Audio594652.class},
                {Audio594653.class},
                {Audio594654.class},
                {Audio594655.class},
                {Audio594656.class},
                {Audio594657.class},
                {Audio594658.class},
                {Audio594659.class},
                {Audio594660.class},
                {Audio594661.class},
                {Audio594662.class},
                {Audio594663.class},
                {Audio594664.class},
                {Audio594665.class},
                {Audio594666.class},
                {Audio594667.class},
                {Audio594668.class},
                {Audio594669.class},
                {Audio594670.class},
                {Audio594671.class},
                {Audio594672.class},
                {Audio594673.class},
                {Audio594674.class},
                {Audio594675.class},
                {Audio594676.class},
                {Audio594677.class},
                {Audio594678.class},
                {Audio594679.class},
                {Audio594680.class},
                {Audio594681.class},
        });
    }

    /**
     * Prefix for every per-screen class, action and extra name built below. For example, P +
     * "Audio594615_PlaylistManager" names that screen's manager service.
     */
    private static final String P = "com.mivorio.dev897117.app1034306.";

    private final Class<? extends Activity> screen;
    /**
     * JUnit creates a new instance for each test, so this field is read once per test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;
    /**
     * titles, descriptions and types are parallel arrays indexed by track row. The entries of
     * types ("playlist", "asset", "stream") decide which tests have anything to check.
     */
    private String[] titles;
    private String[] descriptions;
    private List<String> types;
    /**
     * Status-page server opened by the stream tests; it stays null otherwise, which is why
     * stopServer checks it.
     */
    private HttpServer server;
    /** The row of the screen's M3U playlist track, -1 when it has none. */
    private int m3u;
    /**
     * Set only when m3u >= 0. runManager routes HTTP through it as a proxy, and the load test
     * stops it to make the M3U unreachable.
     */
    private HttpServer m3uServer;
    /** The PlaylistManager's broadcasts, with their status where they carry one. */
    private final List<String> broadcasts = new ArrayList<>();

    public ScreenTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void launch() throws Exception {
        // Every data source reports a duration of 3000 ms, which is why the total time reads 0:03
        // in playsPausesAndSkips.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        titles = array("track_titles");
        descriptions = array("track_descriptions");
        types = Arrays.asList(array("track_types"));
        // indexOf gives the first playlist row, or -1 when types has none; the M3U test returns
        // early on -1.
        m3u = types.indexOf("playlist");
        // The support library's LocalBroadcastManager outlives a test: a new one keeps the screens of earlier
        // tests from answering this test's broadcasts.
        Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcastManager.setAccessible(true);
        // Setting the static field to null makes the next getInstance build a fresh manager bound
        // to this test's application.
        broadcastManager.set(null, null);
        IntentFilter filter = new IntentFilter();
        // An intent matches only if the filter lists every category the intent carries. Adding
        // CATEGORY_DEFAULT lets broadcasts that carry it through; broadcasts with no category
        // match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "ERROR"}) {
            // Actions are per screen, for example P +
            // "Audio594615.PlaylistManager.broadcast.ERROR", so only this screen's manager is
            // heard.
            filter.addAction(P + screen.getSimpleName() + ".PlaylistManager.broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Unlike the action names, the STATUS extra key is the same for every screen.
                String status = i.getStringExtra(P + "PlaylistManager.extra.STATUS");
                // Keeps only the last dot segment. A PLAYLIST_NOT_LOADED broadcast with status
                // NOT_FOUND is stored as "PLAYLIST_NOT_LOADED NOT_FOUND"; one without a status is
                // stored as its bare name.
                broadcasts.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1)
                        + (status != null ? " " + status : ""));
            }
        }, filter);
        if (m3u >= 0) {
            // The M3U that the track data names on localhost:8000, two entries of the screen's own.
            String m3uText = "#EXTM3U\n#EXTINF:-1," + screen.getSimpleName() + " One\none.mp3\n#EXTINF:-1,"
                    + screen.getSimpleName() + " Two\ntwo.mp3\n";
            m3uServer = serve(URI.create(array("track_files")[m3u]).getPath(), m3uText);
        }
        // runManager then handles the requests the new screen started, so each test begins after
        // the manager has answered them.
        activity = StartApp.launch(screen);
        runManager();
    }

    @After
    public void stopServer() {
        if (server != null) {
            // stop(0) closes the server without waiting for open exchanges, which frees its port.
            server.stop(0);
        }
        if (m3uServer != null) {
            m3uServer.stop(0);
        }
    }

    @Test
    public void listsItsPlaylist() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A screen with an M3U track lists the two tracks of the M3U in its place.
        assertEquals(titles.length + (m3u >= 0 ? 1 : 0), list.getAdapter().getItemCount());
        // Right after launch, child 0 of the RecyclerView is the view of row 0.
        assertEquals(titles[0], text(list.getChildAt(0), R.id.row_title));
        // The expected title is the string resource named <screen>_activity_title, looked up by
        // name.
        assertEquals(app.getString(id(screen.getSimpleName() + "_activity_title", "string")), activity.getTitle());
    }

    @Test
    public void opensFromTheLaunchersMenu() {
        // Compares the started intent's component with the fully qualified screen class name.
        assertEquals(screen.getName(), pickFromTheLaunchersMenu().getComponent().getClassName());
    }

    @Test
    public void loadsExpandsAndSavesItsPlaylistThroughItsManager() throws Exception {
        // Only screens with an M3U row run this test; the others pass without checking anything.
        if (m3u < 0) {
            return;
        }
        // From the start (launch): no saved file, so the manager expands the list, M3U included, and saves it.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertListsTheM3uTracks();

        MenuItem refresh = refreshItem();
        // Selecting refresh expands the item's action view as a spinner. The manager's expand
        // result, delivered by runManager, must collapse it again.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        // Cleared so the next assertions see only the broadcasts caused by this refresh.
        broadcasts.clear();
        runManager();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0));

        String file = screen.getSimpleName() + "_playlist.json";
        // The saved file is deleted first, so its existence afterwards shows that stopping the
        // screen wrote it.
        app.deleteFile(file);
        // callActivityOnStop runs onStop directly, and runManager then handles the save request it
        // started.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        runManager();
        assertTrue(app.getFileStreamPath(file).exists());

        // Reopened with the M3U no longer served: the tracks come from the saved file.
        m3uServer.stop(0);
        broadcasts.clear();
        // Built from the launcher's intent instead of StartApp.launch, so the reopened screen
        // receives the intent a user's pick would give it.
        activity = Robolectric.buildActivity(screen, pickFromTheLaunchersMenu()).setup().get();
        runManager();
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
        assertListsTheM3uTracks();

        // A refresh that cannot fetch the M3U ends in ERROR_EXPANDING: the spinner stops, the list stays.
        refresh = refreshItem();
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        broadcasts.clear();
        runManager();
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), broadcasts);
        assertFalse(refresh.isActionViewExpanded());
        assertListsTheM3uTracks();
    }

    @Test
    public void playsPausesAndSkips() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(0).performClick();
        // StartApp.runServices is called after each click so the player has handled the request
        // before the assertions.
        StartApp.runServices();
        assertTrue(StartApp.player.isPlaying());
        assertEquals(titles[0], text(activity.getWindow().getDecorView(), R.id.track_title));
        // 0:03 is the 3000 ms duration set by the media info provider in launch.
        assertEquals("0:03", text(activity.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        activity.findViewById(R.id.pause).performClick();
        StartApp.runServices();
        assertTrue(StartApp.player.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // Next from a paused track must resume playing, now on row 1.
        activity.findViewById(R.id.next).performClick();
        StartApp.runServices();
        assertTrue(StartApp.player.isPlaying());
        assertEquals(titles[1], text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void ticksSeeksAndBlinksThePausedTime() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(0).performClick();
        StartApp.runServices();
        View window = activity.getWindow().getDecorView();
        // idleFor advances the main looper's clock by 1000 ms, so the ticking position reads 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(window, R.id.time_current));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true and a target of 2000 ms.
        // idle then runs the seek and the label update.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, StartApp.player.getPosition());
        assertEquals("0:02", text(window, R.id.time_current));

        activity.findViewById(R.id.pause).performClick();
        StartApp.runServices();
        View time = activity.findViewById(R.id.time_current);
        // The reading after 600 ms and the one 500 ms later must differ, which shows the paused
        // time toggles its visibility within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, time.getVisibility());
        activity.findViewById(R.id.play).performClick();
        StartApp.runServices();
        // Playing again must leave the time shown, whichever blink phase it was in.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void keepsTheAutoPlayTrackPlayingAcrossARecreation() throws Exception {
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("AutoPlayTrack", 0)).setup();
        activity = controller.get();
        runManager();
        assertTrue(StartApp.player.isPlaying());
        // One second of playback lets a restart from 0 be told apart from a continued track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // A rotation recreates the screen with the same intent: the track plays on, not from the start.
        activity = controller.recreate().get();
        runManager();
        assertTrue(StartApp.player.isPlaying());
        assertTrue(StartApp.player.getPosition() >= 1000);
    }

    @Test
    public void stopsThePausedTimeBlinkWhileStopped() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(0).performClick();
        StartApp.runServices();
        activity.findViewById(R.id.pause).performClick();
        StartApp.runServices();
        View time = activity.findViewById(R.id.time_current);
        // After onStop, two samples 500 ms apart are both VISIBLE, so the blink no longer runs.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        // Started again while still paused, the screen blinks again.
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, time.getVisibility());
    }

    @Test
    public void keepsRepeatAndShuffleAcrossARestart() {
        // clickMenuItem passes the item with that id to the activity's options handler.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, StartApp.player.getRepeatMode());

        // A second launch of the same screen must read both modes back instead of starting from
        // defaults.
        Activity again = StartApp.launch(screen);
        Menu menu = new MenuBuilder(again);
        // Both create and prepare are called, so the check marks are set whichever of the two
        // applies them.
        again.onCreateOptionsMenu(menu);
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void showsTheTagsOfAnAsset() throws Exception {
        int asset = types.indexOf("asset");
        if (asset >= 0) {
            // Every file descriptor maps to the data source key "asset", so the metadata added
            // below answers whichever asset the screen opens.
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                    MediaMetadataRetriever.METADATA_KEY_TITLE, titles[asset]);
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                    MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
            View info = trackInfo(asset);
            assertEquals(titles[asset], text(info, R.id.title_text));
            assertEquals("Someone", text(info, R.id.artist_text));
            // A shown Year row shows the year tag, no other tag.
            assertTrue(info.findViewById(R.id.year_text).getVisibility() != View.VISIBLE
                    || text(info, R.id.year_text).equals("1999"));
            assertEquals(descriptions[asset], text(info, R.id.description_text));
            // An asset has no stream status, so that row must be hidden.
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        }
    }

    @Test
    public void showsTheStatusOfALiveStream() throws Exception {
        int stream = types.indexOf("stream");
        if (stream >= 0) {
            // The assertions below expect 5 and 4 in the listeners line, 128 in the bitrate line,
            // and the last field as the end of the title.
            String status = "<html><body>5,1,10,100,4,128,Evening News</body></html>";
            server = serve("/7.html", status);
            // Points the row's uri at the local server's port, so the status request for /7.html
            // reaches the page served above.
            item(stream).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            View info = trackInfo(stream);
            assertTrue(text(info, R.id.title_text).startsWith(titles[stream]));
            assertTrue(text(info, R.id.title_text).endsWith("Evening News"));
            String shoutcast = text(info, R.id.shoutcast_text);
            assertTrue(shoutcast.contains(app.getString(R.string.metadata_status_online)));
            assertTrue(shoutcast.contains(app.getString(R.string.metadata_current_listeners, 5, 4)));
            assertTrue(shoutcast.contains(app.getString(R.string.metadata_bitrate, 128)));
        }
    }

    @Test
    public void reportsAStatusPageThatFails() throws Exception {
        int stream = types.indexOf("stream");
        if (stream >= 0) {
            // A server with no pages answers 404 to the status page request.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
            item(stream).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            select(stream, 6);
            // Polls up to 500 times 10 ms apart, about 5 s, because the fetch runs off the main
            // thread. Progress dialogs are passed over because they can show while the fetch runs.
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
                    // The info dialog without a stream status, or the screen's own alert naming the track.
                    View info = dialog.findViewById(R.id.scrollview);
                    if (info != null) {
                        assertEquals(titles[stream], text(info, R.id.title_text));
                        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
                    } else {
                        assertTrue(text(dialog.getWindow().getDecorView(), android.R.id.message).contains(titles[stream]));
                    }
                    return;
                }
                // Sleeping between idles gives the background fetch time to finish.
                Thread.sleep(10);
            }
            throw new AssertionError("nothing shown after the failed fetch");
        }
    }

    @Test
    public void readsAnAssetsTagsWhenRecreatedWhileItsPlaylistLoads() throws Exception {
        int asset = types.indexOf("asset");
        if (asset >= 0) {
            // Records the offset of each descriptor read, so the test can count how often the tags
            // were read.
            List<Long> reads = new ArrayList<>();
            DataSource.setFileDescriptorTransform((fd, offset) -> {
                reads.add(offset);
                return "asset";
            });
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                    MediaMetadataRetriever.METADATA_KEY_TITLE, titles[asset]);
            org.robolectric.android.controller.ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(screen).setup();
            activity = controller.get();
            runManager();
            // The lookups wait for the test: the old screen's is still running when the screen is recreated.
            List<Runnable> lookups = new ArrayList<>();
            // AsyncTasks queued from here on land in lookups instead of running.
            org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(lookups::add);
            select(asset, 6);
            // Dropping the old screen's queued lookup means the single read counted below comes
            // from the recreated screen.
            lookups.clear();
            // With its manager still loading, the recreated screen has no playlist yet.
            for (String file : new String[] {".PlaylistManager", ".PlaylistManager."}) {
                // commit writes synchronously, so the recreated screen reads LOADING as soon as it
                // starts.
                app.getSharedPreferences(P + screen.getSimpleName() + file, 0).edit()
                        .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
            }
            activity = controller.recreate().get();
            // Android shows the saved progress dialog again; Robolectric's own dialog bookkeeping does not.
            activity.showDialog(3);
            // Runs a copy of the list, since a lookup that queues another would otherwise change
            // the list while it is being iterated.
            new ArrayList<>(lookups).forEach(Runnable::run);
            shadowOf(Looper.getMainLooper()).idle();
            // Exactly one read: the recreated screen's lookup, and no second one for the same
            // asset.
            assertEquals(1, reads.size());
            assertEquals(titles[asset],
                    text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
        }
    }

    @Test
    public void setsATrackAsRingtone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 0 is skipped when it is a stream, since reportsErrors shows that a stream is refused
        // as a ringtone.
        int track = types.get(0).equals("stream") ? 1 : 0;
        // MODE_ERRORED denies WRITE_SETTINGS, so the screen must first ask for the right to change
        // system settings.
        writeSettings(AppOpsManager.MODE_ERRORED);
        select(track, 1);
        // Asked first for the right to change system settings, then for storage access.
        clickOk();
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The settings activity the screen started returns RESULT_OK with the mode now allowed.
        // The screen must then request storage access with request code 1.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant result 0 is PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});

        // Drains the started-service queue until it finds the ringtone service's intent, and fails
        // if there is none.
        Intent intent = startedService(SetRingtoneService.class.getName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals(titles[track], ((AudioItem) intent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void sharesATrack() {
        select(0, 4);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // startsWith leaves any text after the listening_to message unchecked.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.listening_to, titles[0])));
    }

    @Test
    public void refreshAsksThePlaylistManager() {
        shadowOf(activity).clickMenuItem(R.id.refresh);
        Intent expand = startedService(P + screen.getSimpleName() + "_PlaylistManager");
        assertTrue(expand.getAction().endsWith(".PlaylistManager.action.EXPAND"));
        // The FILES_RES_ID extra must equal the id that the <screen>_track_files array resolves to
        // by name.
        assertEquals(id(screen.getSimpleName() + "_track_files", "array"),
                expand.getIntExtra(P + "PlaylistManager.extra.FILES_RES_ID", 0));
    }

    @Test
    public void reportsErrors() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The item id is the row count, one past the last row, in group 1; the screen must answer
        // with the could-not-get toast.
        RoboMenuItem invalid = new RoboMenuItem(list.getAdapter().getItemCount());
        invalid.setGroupId(1);
        activity.onContextItemSelected(invalid);
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());

        int stream = types.indexOf("stream");
        if (stream >= 0) {
            select(stream, 1);
            assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
                    ShadowToast.getTextOfLatestToast());
        }

        // A playlist manager that is still loading leaves a new screen without a playlist.
        // Audio594629's manager names its status file by its prefix, trailing dot included.
        for (String file : new String[] {".PlaylistManager", ".PlaylistManager."}) {
            app.getSharedPreferences(P + screen.getSimpleName() + file, 0).edit()
                    .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        }
        activity = StartApp.launch(screen);
        // With the status set to LOADING, the new screen has no playlist, so Next must show the
        // no-playlist toast.
        activity.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    /** Picks the screen from the launcher's options menu and returns the intent that starts it. */
    private Intent pickFromTheLaunchersMenu() {
        // Launches Audio594616 and searches its options menu for the item titled like this screen.
        Activity launcher = StartApp.launch(Audio594616.class);
        Menu menu = new MenuBuilder(launcher);
        launcher.onCreateOptionsMenu(menu);
        String title = app.getString(id(screen.getSimpleName() + "_activity_title", "string"));
        for (int i = 0; i < menu.size(); i++) {
            // If no title matches, nothing is selected and getNextStartedActivity returns null, so
            // the callers fail.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                assertTrue(launcher.onOptionsItemSelected(menu.getItem(i)));
            }
        }
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** The refresh item of the screen's action bar, whose action view spins while expanded. */
    private MenuItem refreshItem() {
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
    }

    private void assertListsTheM3uTracks() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // One extra row, because the M3U row is replaced by the two M3U entries.
        assertEquals(titles.length + 1, list.getAdapter().getItemCount());
        assertEquals(screen.getSimpleName() + " One", item(m3u).title);
        assertEquals(screen.getSimpleName() + " Two", item(m3u + 1).title);
        // The relative entry two.mp3 must come out as a full URL on the M3U's host,
        // localhost:8000.
        assertEquals("http://localhost:8000/two.mp3", item(m3u + 1).uri);
    }

    private static HttpServer serve(String path, String text) throws IOException {
        // Binds the loopback address on port 0, so each call gets its own free port.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // HttpServer contexts match by path prefix, so requests for paths under path get the same
        // body.
        s.createContext(path, exchange -> {
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count, not the string length, so multibyte text
            // is sent in full.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        s.start();
        return s;
    }

    /**
     * Hands the requests started for the screen's PlaylistManager to it, as the system would, and runs the main
     * looper. Its fetches of localhost:8000 reach the M3U server as their HTTP proxy.
     */
    private void runManager() throws Exception {
        // Each screen has its own manager class, found by the name P + screen +
        // "_PlaylistManager".
        Class<? extends Service> type = Class.forName(P + screen.getSimpleName() + "_PlaylistManager")
                .asSubclass(Service.class);
        // One manager instance is created per call and handles each queued intent addressed to it.
        Service manager = Robolectric.buildService(type).create().get();
        // onHandleIntent is invoked by reflection on the test thread, so each request finishes
        // before the loop moves on.
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        if (m3uServer != null) {
            // HTTP connections that honour these properties go to the M3U server as their proxy.
            // An empty nonProxyHosts is set because the JDK's default list excludes localhost from
            // proxying.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(m3uServer.getAddress().getPort()));
            System.setProperty("http.nonProxyHosts", "");
        }
        try {
            shadowOf(Looper.getMainLooper()).idle();
            // Services started while an intent is handled join the same queue and are picked up by
            // this loop until it is empty.
            for (Intent i = shadowOf(app).getNextStartedService(); i != null;
                    i = shadowOf(app).getNextStartedService()) {
                if (i.getComponent().getClassName().equals(type.getName())) {
                    handle.invoke(manager, i);
                } else if (i.getComponent().getClassName().equals(AudioService.class.getName())) {
                    // AudioService intents go to the shared StartApp.player; any other started
                    // service is taken off the queue and ignored.
                    StartApp.player.onStartCommand(i, 0, 1);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // Cleared in finally, even when a call fails, so later tests are not proxied.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
        }
    }

    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid, which decides whether the screen
        // first asks for the settings right.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    private static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the info dialog of a row and waits for the fetch to fill it. */
    private View trackInfo(int row) throws InterruptedException {
        select(row, 6);
        // Up to 500 tries 10 ms apart. A dialog counts only once it holds title_text, so a
        // progress dialog shown first is passed over.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog.findViewById(R.id.scrollview);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info");
    }

    /** Long-presses a row and picks the context menu entry of the given group. */
    private void select(int row, int group) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row must be laid out on screen, since findViewHolderForAdapterPosition gives no
        // holder for other rows. createContextMenu fills the builder as a long press would.
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The first item in the given group is selected, and the looper is idled so its work
            // runs.
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + group + " for row " + row);
    }

    private AudioItem item(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The cast requires the list's adapter to be a PlaylistAdapter.
        return ((PlaylistAdapter) list.getAdapter()).getItem(row);
    }

    private Intent startedService(String className) {
        // Intents passed over are taken off the queue, so a later call will not see them.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(className)) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + className);
    }

    private String[] array(String name) {
        // For Audio594615, the name "track_titles" resolves the array Audio594615_track_titles.
        return app.getResources().getStringArray(id(screen.getSimpleName() + "_" + name, "array"));
    }

    private int id(String name, String type) {
        // getIdentifier returns 0 when nothing matches, and looking up id 0 then throws
        // Resources.NotFoundException.
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    private static String text(View parent, int id) {
        // findViewById searches parent and its descendants; the view found must be a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
