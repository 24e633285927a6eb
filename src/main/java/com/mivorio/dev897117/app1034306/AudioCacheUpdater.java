/*
 * Each request runs on the IntentService worker thread. It reads the named index file into a fresh
 * map if the file exists, records the KEY track and writes the file back. It then replies with a
 * broadcast ending in SAVED or ERROR, and the map stays local to the request.
 */
package com.mivorio.dev897117.app1034306;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in a cache index file other than AudioCacheService's current one: loads the file,
 * marks the KEY track downloaded at PATH, saves the file and broadcasts SAVED or ERROR with the request's extras.
 * It is started as a foreground service, so it shows a notification.
 */
public class AudioCacheUpdater extends IntentService {

    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.KEY");
        // No delete listener is given, so an entry evicted while reading or recording has its file
        // deleted without any report.
        final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        String result = "ERROR";
        try {
            // A missing file is not an error: the track becomes the only entry of a new index.
            if (getFileStreamPath(filename).exists()) {
                cache.read(this, filename);
            }
            // Each of the three setters moves KEY to the most recently used end; no status
            // listener is set, so setState notifies nobody.
            cache.setDownloaded(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            cache.setFilePath(key, intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.PATH"));
            cache.write(this, filename);
            result = "SAVED";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        final Intent reply = new Intent("com.mivorio.dev897117.app1034306.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers get KEY, PATH and the file name back.
        reply.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(reply);
    }
}
