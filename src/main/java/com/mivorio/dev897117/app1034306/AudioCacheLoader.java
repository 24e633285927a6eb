/*
 * Each request runs on the IntentService's single background thread, so loads happen one at a
 * time. The loader builds a fresh map sized by AudioCacheService's capacity, fills it from the
 * named file, and hands it to the service only after a full read. The reply action ends in the
 * outcome and echoes the request's extras, so receivers need no state of their own.
 */
package com.mivorio.dev897117.app1034306;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Loads a cache index file from the app's private files into a new AudioCacheMap, registers it with
 * AudioCacheService under the file's name and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set once before any request is handled, so every reply can use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.FILENAME");
        // Starts as ERROR, so a caught read or parse failure still broadcasts ERROR.
        String result = "ERROR";
        if (!getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                cache.read(this, filename);
                // Reached only after read returns without throwing, so a partly read map is never
                // registered.
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        final Intent reply = new Intent("com.mivorio.dev897117.app1034306.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev897117.app1034306.extra.FILENAME", filename);
        // Passed through unchanged, or false when the request omits it, so the receiver decides
        // what follows a load.
        reply.putExtra("com.mivorio.dev897117.app1034306.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev897117.app1034306.extra.MERGE_AND_DELETE", false));
        localBroadcastManager.sendBroadcast(reply);
    }
}
