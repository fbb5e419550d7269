package com.pelvodor.atha;

/**
 * The audio cache map's interface, implemented by the map itself and by AudioCacheService, which
 * delegates to the map it holds. Getters answer "" rather than null.
 */
public interface CacheLoadCallback {
    void setListener(CacheListener cacheListener);

    void setItemSize(String fromUri, int size);

    void setItemSizeAndStatus(String fromUri, int size, CacheItem.CacheState status);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setFilePath(String fromUri, String toPath);

    void setSaved(String fromUri, boolean saved);

    void setResumePosition(String fromUri, int position);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    // The folder that downloaded audio goes into.
    String getCacheDirPath();

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    String generateFilePath(String fromUri);

    CacheItem getItem(String fromUri);
}
