package com.pelvodor.atha;

/**
 * Told about every change of an entry's state in the audio cache map.
 */
public interface CacheListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
