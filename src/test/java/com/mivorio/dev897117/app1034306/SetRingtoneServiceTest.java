/*
 * Checks that SetRingtoneService, given a playlist item, an asset folder and a ringtone type,
 * copies the asset into the public ringtones folder, records it in the MediaStore, makes it the
 * default for that type and answers with a local broadcast. A stub MediaStore provider records
 * every insert, and a local receiver records every reply action, so each call to set can be
 * checked afterwards. Both lists grow across calls within one test, so later assertions include
 * the earlier replies.
 */
package com.mivorio.dev897117.app1034306;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Every extra key and reply action the service uses starts with this prefix, so the test
     * builds them all from it.
     */
    private static final String PREFIX = "com.mivorio.dev897117.app1034306.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reply actions in the order they arrived; the second assertion depends on this order.
     */
    private final List<String> replies = new ArrayList<>();
    /**
     * Rows the service inserted into the MediaStore, in order.
     */
    private final List<ContentValues> inserted = new ArrayList<>();
    private Playlist playlist;

    @Before
    public void setUp() {
        // Builds the playlist from the parallel resource arrays; only item 0 and the playlist
        // folder are used below.
        playlist = new Playlist.PlaylistExpander("Audio594616/playlist_1", null).addTracks(app,
                R.array.Audio594616_track_files, R.array.Audio594616_track_titles,
                R.array.Audio594616_track_descriptions, R.array.Audio594616_track_types).build();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // The default category is added alongside the two actions, so reply intents that carry it
        // still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
        // The MediaStore: it keeps what is inserted and knows it as audio.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return "audio/x-wav"; }
            // The fixed id 7 is what the first case expects as the new default ringtone URI.
            public Uri insert(Uri u, ContentValues v) { inserted.add(v); return ContentUris.withAppendedId(u, 7); }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
    }

    /**
     * Runs one request on the test thread by calling onHandleIntent directly, since the worker
     * thread is not used here.
     */
    private void set(String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", playlist.getItem(0))
                .putExtra(PREFIX + "AUDIO_FOLDER", folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so replies
        // only reach the list after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsAnAssetAsRingtoneOrAnswersError() {
        set(playlist.folder, RingtoneManager.TYPE_RINGTONE);
        assertEquals(List.of(PREFIX + "RINGTONE_SET"), replies);
        // The copy keeps the asset's file name under the public ringtones directory, and its
        // length must match the asserted size.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "silence.wav");
        assertEquals(8044, copy.length());
        assertEquals(copy.getAbsolutePath(), inserted.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(inserted.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 7),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        set("Missing", RingtoneManager.TYPE_ALARM);
        assertEquals(List.of(PREFIX + "RINGTONE_SET", PREFIX + "ERROR"), replies);
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
