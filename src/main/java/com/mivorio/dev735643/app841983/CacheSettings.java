/*
 * Answers the cache switches as constants, except storage, which depends on the static context
 * having been set.
 */
package com.mivorio.dev735643.app841983;

import android.content.Context;

/**
 * Download cache settings. The app has no settings screen for them: caching and auto download are
 * on. The cache lives in the app's external files folder, so it needs that storage mounted.
 */
public final class CacheSettings
{
    // Set by AudioCacheService when it is created
    static Context context;

    public static boolean isEnabled() {
        return true;
    }

    public static boolean isStorageAvailable() {
        // False while context is still null, and when getExternalFilesDir gives null, as it does
        // when shared storage is not mounted.
        return context != null && context.getExternalFilesDir(null) != null;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
