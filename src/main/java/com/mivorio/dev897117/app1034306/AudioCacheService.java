/*
 * Runs a background Android service that keeps an in-memory map of downloaded audio files, keyed
 * by source URI, and keeps that map in step with helper services through local broadcasts.
 * Requests arrive as start intents or through a binder. Download and delete work goes to
 * FileDownloader and FileDeleteTask, AudioCacheSaver and AudioCacheLoader write and read named
 * caches, and AudioCacheUpdater handles finished downloads for caches that are not current. Four
 * receivers registered in onCreate turn the helpers' result broadcasts into state changes and
 * AudioCache broadcasts, and a job counter keeps the service in the foreground while downloads
 * run.
 */
package com.mivorio.dev897117.app1034306;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheHolder {
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in flight. startSave refuses a second save for the same
     * name, and the saver receiver acts only on results for this name before resetting it to "".
     */
    private String savingFilename;
    /**
     * Stamped only when a save reports SAVED, and compared with lastActivityTime in
     * isModifiedSinceSave. A cancelled or failed save leaves it unchanged, so the cache still
     * counts as modified.
     */
    private long lastSaveTime;
    /**
     * Name of the plain load in flight, used to skip repeated loadFile calls and to match
     * CANCELLED, FILE_NOT_FOUND and ERROR results. Loads started by loadAndMerge never set it.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Stamped on every item status change and on each applied LOADED result.
     */
    private long lastActivityTime;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Number of downloads that have entered the foreground state. showForegroundNotification adds
     * one, and each finished, cancelled or failed job subtracts one. It is clamped at zero, and
     * reaching zero saves the cache and leaves the foreground.
     */
    private int activeJobs;

    /**
     * Name under which the current cache is loaded and saved. An empty name means no file has been
     * selected yet.
     */
    private String currentFilename = "";
    /**
     * When non-empty, this name is loaded as soon as the running save reports SAVED, CANCELLED or
     * ERROR. loadFile clears it once a load for that name starts.
     */
    private String queuedFilename = "";

    /**
     * URIs whose download was started here or reported as DOWNLOADING. download() returns early
     * for them. The set is created lazily and set back to null whenever it empties.
     */
    private Set<String> pendingDownloads;

    /**
     * Static registry from cache file name to cache, so it outlives any single service instance.
     * ConcurrentHashMap rejects null keys and values, which is why registerCache removes the entry
     * instead of storing a null cache.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Given to every cache this service creates or adopts, so deletions the cache reports become
     * DELETED or ERROR broadcasts. The error text is built from a string resource with the target
     * path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteFinished(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Runs as a field initializer, before onCreate. onCreate replaces this cache only if it is
     * null or the EMPTY sentinel.
     */
    private AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), deleteListener);

    /**
     * Capacity given to every cache this class creates.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * Ignores null or empty names. A null cache removes the name's entry, and any other value
     * replaces it. The map itself is created on first use.
     */
    public static void registerCache(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, or before anything has been registered.
     */
    public static AudioCacheMap getCache(final String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    /**
     * Reads a per-file flag from the private preferences named "AudioCacheService" under the key
     * "notfound_" plus the name, so "a.dat" is stored as "notfound_a.dat". The flag defaults to
     * false, and a null or empty name always gives false.
     */
    private static boolean isNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                return settings.getBoolean("notfound_" + filename, false);
            }
        }

        return false;
    }

    /**
     * Sets the same flag that isNotFound reads. apply() writes in the background, but later reads
     * in this process already see the new value. Once the flag is set, loadAndMerge skips that
     * name.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Attached to each cache the service uses. Stamping lastActivityTime here is what makes
     * isModifiedSinceSave, and so saveIfChanged, notice item changes. Each change is broadcast
     * first and then passed to the bound client's listener, if one is set.
     */
    private StatusListener itemStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(final String file, final CacheItem.CacheState state) {
            lastActivityTime = System.currentTimeMillis();
            broadcastStatus(file, state);
            if (statusListener != null) {
                statusListener.onStatusChanged(file, state);
            }
        }
    };

    /**
     * Registers the cache under the name before the saver is started, then records the name so a
     * duplicate request is ignored until the saver reports back. The saver is started with
     * startForegroundService, which on newer platforms starts it as a foreground service.
     */
    private void startSave(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 &&
                cache != null && !filename.equals(savingFilename)) {
            final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            saverIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Starts a plain load, without a merge, with startService. Setting loadingFilename first lets
     * the loader receiver match its CANCELLED, FILE_NOT_FOUND and ERROR results to this request.
     */
    final void loadFile(final String filename) {
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFilename)) {
            final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Makes filename the current cache. If no cache is registered under that name, a new one is
     * created (holding the previous cache's entries when immediateMerge is set), registered and
     * loaded, and the entries are filled in when LOADED arrives. If one is
     * registered, it takes over this service's listeners, and with immediateMerge the previous
     * cache's entries are merged into it.
     */
    private void setCurrentFile(final String filename, final boolean immediateMerge) {
        // The previous cache is kept so its entries can be merged into the target when
        // immediateMerge is set.
        AudioCacheMap oldCache = cache;
        cache = getCache(filename);
        if (cache == null) {
            cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), deleteListener);
            cache.statusListener = itemStatusListener;
            if (immediateMerge && oldCache != null) {
                cache.merge(oldCache);
            }
            registerCache(filename, cache);
            loadFile(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = itemStatusListener;
            // The identity check stops a cache from being merged into itself when the registry
            // still holds the cache that was already current.
            if (immediateMerge && oldCache != null && cache != oldCache) {
                cache.merge(oldCache);
            }
        }
        // Set last, after the cache is resolved, so that when LOADED arrives for this name the
        // loader receiver's currentFilename check matches and fills in the entries.
        currentFilename = filename;
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set. It is skipped for the
     * current name and for names already marked not found. When the file loads, the current
     * entries are merged into it, the result becomes current and the file is deleted and marked,
     * so each name is merged at most once. A null filename is not accepted here.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0 && !isNotFound(this, filename) &&
                !filename.equals(currentFilename)) {
            final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FILENAME", filename);
            loaderIntent.putExtra("com.mivorio.dev897117.app1034306.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }

    /**
     * Re-registers the current cache first, because the registry entry may have been replaced or
     * removed since the cache was selected.
     */
    private void saveCurrentCache() {
        registerCache(currentFilename, cache);
        saveFile(currentFilename);
    }

    /**
     * Returns "" when there is no cache, which is the case after onDestroy.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getCacheDirectory();
        } else {
            return "";
        }
    }

    /**
     * All three outcomes clear savingFilename and then start any queued load, so a queued name
     * waits until the save is finished. Results for any other name are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev897117.app1034306.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev897117.app1034306.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev897117.app1034306.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Tells local listeners that the named cache was saved. The CATEGORY_DEFAULT category is added
     * to this and to every other broadcast the service sends.
     */
    final void broadcastSaved(String filename) {
        final Intent changeIntent = new Intent();
        changeIntent.setAction("com.mivorio.dev897117.app1034306.AudioCache.broadcast.SAVED");
        changeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        changeIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(changeIntent);
    }

    /**
     * Shared by the saver and loader receivers, so a listener cannot tell from this broadcast
     * whether a save or a load was cancelled.
     */
    final void broadcastCancelled(String filename) {
        final Intent changeIntent = new Intent();
        changeIntent.setAction("com.mivorio.dev897117.app1034306.AudioCache.broadcast.CANCELLED");
        changeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        changeIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(changeIntent);
    }

    /**
     * Handles the loader's results. A plain load fills the current cache. A merge load, flagged
     * MERGE_AND_DELETE, takes in the current entries, becomes current, and then has its source
     * file and registry entry removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev897117.app1034306.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // The flag is read from the LOADED broadcast. It is true for loads started by
                    // loadAndMerge.
                    boolean immediateMerge =
                            intent.getBooleanExtra("com.mivorio.dev897117.app1034306.extra.MERGE_AND_DELETE", false);
                    boolean deleteAndFinish = false;
                    if (immediateMerge) {
                        if (filename != null && filename.length() > 0 &&
                                !filename.equals(currentFilename)) {
                            // Looks up the cache registered under the loaded name. If there is
                            // none, nothing is merged and LOADED is not broadcast.
                            final AudioCacheMap oldCache = AudioCacheService.getCache(filename);
                            if (oldCache != null) {
                                if (oldCache != null) {
                                    oldCache.deleteListener = deleteListener;
                                    oldCache.statusListener = itemStatusListener;
                                    // The merge goes from the current cache into the loaded one.
                                    // The loaded cache then becomes current and is registered
                                    // under the current name, so a later save writes the combined
                                    // entries to the current file.
                                    if (oldCache != cache && cache != null) {
                                        oldCache.merge(cache);
                                    }
                                    cache = oldCache;
                                    registerCache(currentFilename, cache);
                                }
                                // The merged file is deleted in the background from the app's
                                // private files directory, and the delete result is ignored.
                                final File cacheFile = getFileStreamPath(filename);
                                final String unmarkedPath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // Do nothing
                                        }
                                    }).execute(unmarkedPath);
                                }

                                // The name is marked so that loadAndMerge never requests this file
                                // again, even if deleting the file fails.
                                markNotFound(AudioCacheService.this,
                                        filename);

                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        // The loaded name is removed from the registry, because
                                        // its entries now live under the current name.
                                        cacheMaps.remove(filename);
                                    }
                                }
                                deleteAndFinish = true;
                            }
                        }
                    } else {
                        // A plain LOADED result is applied only while its name is still current. A
                        // result for a file the user has already moved away from is dropped.
                        if (filename.equals(currentFilename)) {
                            // If the loader registered a new cache under this name, the cache used
                            // while waiting is merged into it, so entries recorded during the load
                            // are kept. If the registry still holds that same cache, nothing is
                            // merged.
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            deleteAndFinish = true;
                        }
                    }
                    // Set only when a load was actually applied. Only then is activity stamped and
                    // LOADED broadcast.
                    if (deleteAndFinish) {
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Merge loads never set loadingFilename, so clearing it here would end an
                        // unrelated plain load.
                        if (!immediateMerge) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev897117.app1034306.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev897117.app1034306.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.FILENAME");
                boolean immediateMerge =
                        intent.getBooleanExtra("com.mivorio.dev897117.app1034306.extra.MERGE_AND_DELETE", false);
                // A missing merge source is marked so it is not requested again, and nothing is
                // broadcast. A missing file for the plain load in flight is reported as a generic
                // error.
                if (immediateMerge) {
                    markNotFound(AudioCacheService.this,
                            filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev897117.app1034306.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.FILENAME");
                boolean immediateMerge =
                        intent.getBooleanExtra("com.mivorio.dev897117.app1034306.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast. The same file can be
                // merged later because it is not marked.
                if (!immediateMerge) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    final void broadcastLoaded(String filename) {
        final Intent changeIntent = new Intent();
        changeIntent.setAction("com.mivorio.dev897117.app1034306.AudioCache.broadcast.LOADED");
        changeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        changeIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(changeIntent);
    }

    /**
     * Sends the ERROR action with an empty FILE extra and no ERROR_MESSAGE. That is how listeners
     * tell it apart from broadcastErrorMessage, which uses the same action.
     */
    final void broadcastError() {
        final Intent changeIntent = new Intent();
        changeIntent.setAction("com.mivorio.dev897117.app1034306.AudioCache.broadcast.ERROR");
        changeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        changeIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FILE", "");
        localBroadcastManager.sendBroadcast(changeIntent);
    }

    /**
     * Carries the message and the affected file or URI on the same ERROR action that
     * broadcastError uses.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        final Intent changeIntent = new Intent();
        changeIntent.setAction("com.mivorio.dev897117.app1034306.AudioCache.broadcast.ERROR");
        changeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        changeIntent.putExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE", errorMessage);
        changeIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FILE", file);
        localBroadcastManager.sendBroadcast(changeIntent);
    }

    /**
     * When set, receives every item status change after the STATUS_CHANGE broadcast has gone out.
     */
    private CacheHolder.StatusListener statusListener;

    /**
     * Each bind gets a fresh binder that wraps this service instance.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again later.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * This query and the lookups below it delegate to the current cache. After onDestroy they fall
     * back to false, "" or CacheItem.empty().
     */
    public final boolean isInCache(final String fromUri) {
        if (cache != null) {
            return cache.isInCache(fromUri);
        } else {
            return false;
        }
    }

    public final boolean isReady(final String fromUri) {
        if (cache != null) {
            return cache.isReady(fromUri);
        } else {
            return false;
        }
    }

    public final CacheItem getItem(final String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    public final String getFilePath(final String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        } else {
            return "";
        }
    }

    public final String getTempPath(final String fromUri) {
        if (cache != null) {
            return cache.getTempPath(fromUri);
        } else {
            return "";
        }
    }

    /**
     * Switching from a named file first saves the current cache under its name and then selects
     * the new file without merging, so the two files keep separate entries. If no name was
     * selected yet, the unnamed entries are merged into the new file instead. Selecting the
     * current name does nothing, and an empty name is ignored.
     */
    public final void selectFile(final String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                saveCurrentCache();
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * The state is sent as its enum name, so listeners have to map the string back to
     * CacheItem.CacheState.
     */
    final void broadcastStatus(String file, CacheItem.CacheState status) {
        final Intent changeIntent = new Intent();
        changeIntent.setAction("com.mivorio.dev897117.app1034306.AudioCache.broadcast.STATUS_CHANGE");
        changeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        changeIntent.putExtra("com.mivorio.dev897117.app1034306.extra.STATUS", status.name());
        changeIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FILE", file);
        localBroadcastManager.sendBroadcast(changeIntent);
    }

    /**
     * This and the setters below change the current cache only and are ignored once the cache is
     * null.
     */
    public final void setItemProgress(final String fromUri, final int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setItemProgressState(String key, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgressAndState(key, progress, status);
        }
    }

    public final void setItemState(final String fromUri,
                                   final CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(fromUri, state);
        }
    }

    /**
     * The flag given here is stored as the item's downloaded marker.
     */
    public final void setItemFlag(final String fromUri, final boolean flag) {
        if (cache != null) {
            cache.setDownloaded(fromUri, flag);
        }
    }

    /**
     * Starts a download with no overwrite, no autoplay and no autoplay intent. It returns the same
     * result as download().
     */
    public final boolean downloadFile(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Always saves the current cache, whatever name is passed. A SAVE_CACHE request naming another
     * file therefore writes the current entries under that name.
     */
    private void saveFile(final String filename) {
        startSave(filename, cache);
    }

    /**
     * Acts only on items that are QUEUED or DOWNLOADING, and sends a CANCEL action to
     * FileDownloader together with the current cache name. The item's state changes only when the
     * downloader's CANCELLED broadcast comes back.
     */
    public final void cancelDownload(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState immediateState = cache.getState(fromUri);
            if (immediateState == CacheItem.CacheState.QUEUED ||
                    immediateState == CacheItem.CacheState.DOWNLOADING) {
                final Intent cancelIntent =
                        new Intent("com.mivorio.dev897117.app1034306.FileDownloader.action.CANCEL", null,
                                getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns false when there is no cache, the URI is empty, the cache location is unavailable,
     * or the item is not ready. Otherwise it returns true as soon as the delete has started,
     * before the background task finishes. A file that is already missing is simply marked not
     * downloaded and READY without any broadcast. An empty stored path changes nothing but still
     * returns true.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!CachePreferences.isCacheAvailable()) {
                return false;
            }
            if (!cache.isReady(fromUri)) return false;
            final String cachePath = cache.getFilePath(fromUri);
            if (cachePath != null && cachePath.length() > 0) {
                final File cacheFile = new File(cachePath);
                if (cacheFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            // Runs when the background delete finishes. It updates whichever cache
                            // is current at that moment.
                            if (success) {
                                cache.setDownloaded(fromUri, false);
                                cache.setState(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, cachePath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file,
                                        cachePath));
                            }
                        }
                    }).execute(cachePath);
                } else {
                    cache.setDownloaded(fromUri, false);
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * For example, with a save at 1000 and a status change at 1500 this returns true. A save at
     * 2000 makes it false until the next change. Both timestamps start at 0, so a fresh instance
     * reports no change.
     */
    private boolean isModifiedSinceSave() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Returns true in three cases: the URI is already pending, which starts no new job; the item
     * is ready and its file exists, which sets it READY and broadcasts ALREADY_IN_CACHE; or a
     * download was started. Returns false when there is no cache, the URI is empty, or the cache
     * location is unavailable. With overwrite set, the ready check is skipped and the file is
     * fetched again.
     */
    public final boolean download(final String fromUri,
                                  boolean overwrite,
                                  final boolean autoPlay,
                                  final PendingIntent autoplayIntent) {
        if (isDownloadPending(fromUri)) {
            return true;
        }

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite) {
                if (cache.isReady(fromUri)) {
                    String cachePath = cache.getFilePath(fromUri);
                    File cacheFile = new File(cachePath);
                    if (cacheFile.exists()) {
                        cache.setState(fromUri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromUri, cachePath);
                        return true;
                    }
                }
            }
            if (CachePreferences.isCacheAvailable()) {
                // Only a download that is really started adds one to activeJobs and enters the
                // foreground state. The builder is shared, so the content text left by the last
                // PROGRESS update is reset to empty here.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                // The item is QUEUED before the downloader starts, so status listeners see the
                // request at once.
                cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                final String cacheDirectory = cache.getCacheDirectory();
                final File cacheDirectoryFile = new File(cacheDirectory);
                // Creates the cache directory if it is missing, so the downloader can write into
                // it.
                cacheDirectoryFile.mkdirs();
                final String cachePath = cache.createFilePath(fromUri);
                // The generated path is stored in the cache first, and TO_PATH is then read back
                // from the cache, so the cache and the downloader use the same path.
                cache.setFilePath(fromUri, cachePath);
                final Intent downloadIntent =
                        new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TO_PATH", cache.getFilePath(fromUri));
                downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", autoPlay);
                downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.mivorio.dev897117.app1034306.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev897117.app1034306.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(downloadIntent);
                // Marked pending after the service is started, so repeat requests for the URI
                // return true early until the job finishes, is cancelled or fails.
                addPendingDownload(fromUri);
                return true;
            }
        }

        return false;
    }

    /**
     * Sent when a requested download is skipped because the file is already on disk. It carries
     * the URI and the existing path.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        final Intent completeIntent = new Intent();
        completeIntent.setAction("com.mivorio.dev897117.app1034306.AudioCache.broadcast.ALREADY_IN_CACHE");
        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completeIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", fromUri);
        completeIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(completeIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent completeIntent = new Intent();
        completeIntent.setAction("com.mivorio.dev897117.app1034306.AudioCache.broadcast.DOWNLOADED");
        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completeIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", fromUri);
        completeIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(completeIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.mivorio.dev897117.app1034306.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Saves under the current name only when something changed after the last successful save.
     * startSave ignores an empty name, so nothing is saved before a file has been selected.
     */
    private void saveIfChanged() {
        if (isModifiedSinceSave()) {
            long now = System.currentTimeMillis();
            startSave(currentFilename, cache);
        }
    }

    /**
     * Sets up the notification channel, makes sure a usable cache exists, and registers the four
     * local receivers, each only once per instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on. The id "audio_cache" has to match the
        // one in getNotificationBuilder, and re-creating an existing channel does not reset the
        // user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel mChannel =
                    new NotificationChannel("audio_cache", name,
                            NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Replaces the cache only when it is missing or is the EMPTY sentinel, and then attaches
        // the status listener in both cases.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
        }
        cache.statusListener = itemStatusListener;

        if (downloaderReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.mivorio.dev897117.app1034306.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev897117.app1034306.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev897117.app1034306.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev897117.app1034306.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev897117.app1034306.FileDownloader.broadcast.ERROR");
            // The broadcasts carry CATEGORY_DEFAULT, and a filter matches only if it lists every
            // category of the intent, so each filter here adds it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.mivorio.dev897117.app1034306.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev897117.app1034306.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev897117.app1034306.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The saving name is reset when the receiver is registered, so a new instance does
                // not skip saving a name as if its save were still running.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.mivorio.dev897117.app1034306.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev897117.app1034306.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev897117.app1034306.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev897117.app1034306.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // The loading name is reset for the same reason as savingFilename, so the first
                // load request is not skipped.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.mivorio.dev897117.app1034306.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev897117.app1034306.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev897117.app1034306.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * START and SET_ITEM only make sure the service is running. SAVE_CACHE and LOAD_CACHE fall
     * back to the current name when no name is given, and SAVE_CACHE with ONLY_IF_CHANGED saves
     * only when isModifiedSinceSave holds. Returning START_NOT_STICKY means the system does not
     * restart the service after killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();

        if (action.equals("com.mivorio.dev897117.app1034306.AudioCache.action.START")) {
            // Nothing to do for this action
        } else if (action.equals("com.mivorio.dev897117.app1034306.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev897117.app1034306.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isModifiedSinceSave()) {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev897117.app1034306.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev897117.app1034306.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        } else if (action.equals("com.mivorio.dev897117.app1034306.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev897117.app1034306.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoPlay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev897117.app1034306.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI");
            deleteItem(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no result arrives once the cache has been
        // detached.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a last save of changed entries before the cache is dropped. The saver's result is
        // no longer received, because its receiver is already unregistered.
        saveIfChanged();

        // The cache can stay reachable through the static registry after this instance is gone, so
        // its listeners are cleared to stop it calling back into a destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isDownloadPending(String fromUri) {
        return pendingDownloads != null && fromUri != null &&
                pendingDownloads.contains(fromUri);
    }

    /**
     * Uses an ArraySet, which suits the usually small number of downloads running at once. The set
     * is created on first add.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Handles downloader events for items that belong to the current cache file, or that are in
     * the current cache whatever file name the event carries. The file name comes from the
     * AUDIO_CACHE_FILENAME extra that download() and cancelDownload() attach.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.AUDIO_CACHE_FILENAME");
            boolean currentFile = filename != null && filename.equals(currentFilename);

            if ("com.mivorio.dev897117.app1034306.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cache.isInCache(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.TO_PATH");
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Marking the URI pending here also covers downloads started elsewhere, so
                        // a repeat request for it is ignored while it runs.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.mivorio.dev897117.app1034306.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean alreadyCacheUpdated = false;
                    if (currentFile || cache.isInCache(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay =
                                intent.getBooleanExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            final PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        // Computed before the URI leaves the pending set. It decides whether this
                        // event ends a job counted in activeJobs.
                        alreadyCacheUpdated = currentFile || isDownloadPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // For example, with two downloads running activeJobs is 2. The first
                        // DOWNLOADED brings it to 1, and the second brings it to 0, which saves
                        // any changes and calls stopForeground(true) to remove the progress
                        // notification.
                        if (alreadyCacheUpdated) {
                            activeJobs--;
                            if (activeJobs <= 0) {
                                activeJobs = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download made for another cache file is handed to AudioCacheUpdater with
                    // every original extra plus the file name, KEY and PATH. Its outcome returns
                    // through AudioCacheUpdaterReceiver. This also happens when the URI was in the
                    // current cache under a different file name.
                    if (!currentFile) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            final Intent updateIntent =
                                    new Intent("com.mivorio.dev897117.app1034306.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev897117.app1034306.extra.AUDIO_CACHE_FILENAME",
                                    filename);
                            updateIntent.putExtra("com.mivorio.dev897117.app1034306.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev897117.app1034306.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("com.mivorio.dev897117.app1034306.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cache.isInCache(fromUri)) {
                        final long progressBytes =
                                intent.getLongExtra("com.mivorio.dev897117.app1034306.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.mivorio.dev897117.app1034306.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.TO_PATH");
                        // Shows only the last path part. For example, "/files/cache/abc.mp3"
                        // becomes "abc.mp3". A path that uses only backslashes is split at the
                        // last backslash, and a path with neither separator is shown whole.
                        String filePart = "";
                        if (toPath != null) {
                            filePart = toPath;
                            int pos = filePart.lastIndexOf('/');
                            if (pos < 0) {
                                pos = filePart.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                filePart = filePart.substring(pos + 1);
                            }
                        }
                        final Notification progressNotification =
                                getNotificationBuilder().setContentText(filePart).setProgress((int) totalBytes, (int) progressBytes,
                                        false).build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place and not added a second time.
                        notificationManager.notify(R.id.audio_download_notification, progressNotification);
                    }
                }
            }

            // Sets the item CANCELLED. The job count is lowered only for a current-file or pending
            // download, using the same rule as DOWNLOADED.
            if ("com.mivorio.dev897117.app1034306.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cache.isInCache(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean alreadyCacheUpdated = currentFile || isDownloadPending(fromUri);
                        if (alreadyCacheUpdated) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeJobs--;
                            if (activeJobs <= 0) {
                                activeJobs = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.mivorio.dev897117.app1034306.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cache.isInCache(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheState.ERROR);
                        final String errorMessage = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is forwarded with the URI. Without one,
                        // the generic error without a message is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev897117.app1034306.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev897117.app1034306.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean alreadyCacheUpdated = currentFile || isDownloadPending(fromUri);
                        if (alreadyCacheUpdated) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeJobs--;
                            if (activeJobs <= 0) {
                                activeJobs = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call counts one job. Every call uses the same notification id, so repeated calls
     * replace the one notification instead of adding more.
     */
    private void showForegroundNotification(Notification notification) {
        activeJobs++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once and shared by the start and progress notifications, which is why download()
     * resets its content text. It uses the "audio_cache" channel, alerts only once so progress
     * updates stay silent, and is ongoing so the user cannot swipe it away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Sent when the downloader reports that a transfer has started. It carries the URI and the
     * target path.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        final Intent completeIntent = new Intent();
        completeIntent.setAction("com.mivorio.dev897117.app1034306.AudioCache.broadcast.DOWNLOADING");
        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completeIntent.putExtra("com.mivorio.dev897117.app1034306.extra.FROM_URI", fromUri);
        completeIntent.putExtra("com.mivorio.dev897117.app1034306.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(completeIntent);
    }

    /**
     * Receives AudioCacheUpdater's results for downloads that belong to other cache files. Only
     * SAVED broadcasts DOWNLOADED, and all three outcomes lower the job count only when the URI is
     * still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev897117.app1034306.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.PATH");
                    boolean autoPlay =
                            intent.getBooleanExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY", false);
                    // The autoplay intent is fired here, after the updater has recorded the
                    // download. Its CanceledException is ignored, as in FileDownloaderReceiver.
                    if (autoPlay) {
                        final PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.mivorio.dev897117.app1034306.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    // A URI that is no longer pending was already counted down when its DOWNLOADED
                    // arrived, so only DOWNLOADED is broadcast for it. This keeps activeJobs from
                    // being decremented twice.
                    boolean alreadyCacheUpdated = isDownloadPending(fromUri);
                    if (alreadyCacheUpdated) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeJobs--;
                        if (activeJobs <= 0) {
                            activeJobs = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.mivorio.dev897117.app1034306.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancelled update only releases its job, and no broadcast is sent.
                    boolean alreadyCacheUpdated = isDownloadPending(fromUri);
                    if (alreadyCacheUpdated) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeJobs--;
                        if (activeJobs <= 0) {
                            activeJobs = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev897117.app1034306.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev897117.app1034306.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A failed update is handled like a cancelled one: it releases its job without
                    // any broadcast.
                    boolean alreadyCacheUpdated = isDownloadPending(fromUri);
                    if (alreadyCacheUpdated) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeJobs--;
                        if (activeJobs <= 0) {
                            activeJobs = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
