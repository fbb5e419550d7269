package com.pelvodor.atha;

/**
 * The cache settings. No screen offers a way to change them, so caching stays on and queued
 * items are not downloaded automatically.
 */
public final class CachePreferences {
    private static final boolean CACHE_ENABLED = true;
    private static final boolean AUTO_DOWNLOAD_ENABLED = false;

    private CachePreferences() {
    }

    public static boolean isCacheEnabled() {
        return CACHE_ENABLED;
    }

    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD_ENABLED;
    }
}
