/*
 * Each start request runs on the IntentService worker thread, one at a time: the service goes to
 * the foreground, looks the map up by the FILENAME extra, writes it, and replies through the local
 * broadcast manager with an action ending in SAVED or ERROR that carries the same file name.
 */
package com.mivorio.dev897117.app1034306;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the AudioCacheMap that AudioCacheService registered under a file name to that file in the app's private
 * files, and broadcasts SAVED or ERROR. It is started as a foreground service, so it shows a notification.
 */
public class AudioCacheSaver extends IntentService {

    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs before super queues the intent, so the notification is up before
        // the worker thread starts writing.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /** The notification that the saver and the updater show while they run in the foreground. */
    static Notification buildNotification(Context context) {
        // The audio_cache channel id is only named here; nothing in this class creates the
        // channel.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_updating_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        // ERROR is reported both when no map is registered under the name and when writing fails.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.write(this, filename);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        final Intent reply = new Intent("com.mivorio.dev897117.app1034306.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev897117.app1034306.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(reply);
    }
}
