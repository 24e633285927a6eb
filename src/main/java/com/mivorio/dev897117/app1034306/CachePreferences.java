/*
 * Stateless static checks: isCacheAvailable asks the platform on each call, and the other two are
 * constants.
 */
package com.mivorio.dev897117.app1034306;

import android.os.Environment;

/**
 * The download cache settings. The app has no settings screen for them, so keeping downloads and resuming queued
 * downloads are always on.
 */
public final class CachePreferences {

    private CachePreferences() {
    }

    /**
     * The cached files live on external storage, so the cache can be used only while it is mounted.
     */
    public static boolean isCacheAvailable() {
        // A read-only mount reports a different state, so it also counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
