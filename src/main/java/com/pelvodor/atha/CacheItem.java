package com.pelvodor.atha;

/**
 * One entry of the audio cache map: the state of a remote track and, once downloaded, where its
 * file is kept. The screens read the fields directly; the map owns and updates them.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    CacheState state = CacheState.NONE;
    // True while the downloaded file for this URI is kept in the cache folder.
    boolean downloaded;
    String filePath = "";
    int size;
    int resumePosition;

    CacheItem() {
    }

    CacheItem(CacheItem other) {
        state = other.state;
        downloaded = other.downloaded;
        filePath = other.filePath;
        size = other.size;
        resumePosition = other.resumePosition;
    }

    /**
     * The stand-in for a URI the cache does not know: state NONE, not downloaded, no file.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
