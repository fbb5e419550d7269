/*
 * Keeps one CacheItem per URI string and hands out copies or defaults to readers. Setters split
 * into two groups: setItemSizeAndStatus, setStatus and setFilePath create a missing entry through
 * entry(), while setItemSize, setSaved and setResumePosition ignore a URI that has no entry.
 * Readers return NONE, false, "" or CacheItem.empty() for an unknown URI. The map is stored in two
 * forms that list the same fields in the same order: a versioned DataOutputStream file and a
 * Parcel with no version.
 */
package com.pelvodor.atha;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache map: one CacheItem per remote URI. It is used from the main thread and from the
 * screens' sync tasks, so every access is synchronized. The listener is called outside the lock
 * and is not written to a parcel or file; the service attaches it again after a load.
 */
public class AudioCacheMap implements CacheLoadCallback, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    // One folder for all maps, so a map read from a parcel or a file knows it too. AudioCacheService
    // sets it when it is created, from the app's cache folder.
    private static volatile String cacheDirPath = "";

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    static void setCacheDir(File dir) {
        cacheDirPath = new File(dir, "audio").getPath();
    }

    @Override
    public synchronized void setListener(CacheListener cacheListener) {
        listener = cacheListener;
    }

    @Override
    public synchronized void setItemSize(String fromUri, int size) {
        // An unknown URI is ignored here, so this setter cannot create an entry.
        CacheItem item = items.get(fromUri);
        if (item != null) {
            item.size = size;
        }
    }

    @Override
    public void setItemSizeAndStatus(String fromUri, int size, CacheItem.CacheState status) {
        // The size is written under the lock first. setStatus then takes the lock again on its
        // own, so that its listener call runs after the lock is released.
        synchronized (this) {
            entry(fromUri).size = size;
        }
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        // The listener is read inside the lock but called after it is released.
        CacheListener notify = null;
        synchronized (this) {
            CacheItem item = entry(fromUri);
            // Only a real change notifies, so setting the same status twice gives one callback.
            if (item.state != status) {
                item.state = status;
                notify = listener;
            }
        }
        if (notify != null) {
            notify.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public synchronized void setFilePath(String fromUri, String toPath) {
        // A null path is stored as "", so this setter never leaves null in filePath.
        entry(fromUri).filePath = (toPath != null) ? toPath : "";
    }

    @Override
    public synchronized void setSaved(String fromUri, boolean saved) {
        CacheItem item = items.get(fromUri);
        if (item != null) {
            item.downloaded = saved;
        }
    }

    @Override
    public synchronized void setResumePosition(String fromUri, int position) {
        CacheItem item = items.get(fromUri);
        if (item != null) {
            item.resumePosition = position;
        }
    }

    @Override
    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    @Override
    public String getCacheDirPath() {
        return cacheDirPath;
    }

    @Override
    public synchronized String getFilePath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) ? item.filePath : "";
    }

    @Override
    public String getFileName(String fromUri) {
        String path = getFilePath(fromUri);
        // An entry with an empty path, or no entry, gives "" rather than a File built from "".
        return (path.length() > 0) ? new File(path).getName() : "";
    }

    /**
     * A path in the cache folder that no file uses yet, named after the URI's hash and keeping its
     * extension, if any.
     */
    @Override
    public String generateFilePath(String fromUri) {
        // Returns "" until setCacheDir has run, and also for a null URI.
        if (cacheDirPath.length() == 0 || fromUri == null) {
            return "";
        }
        String name = Uri.parse(fromUri).getLastPathSegment();
        int dot = (name != null) ? name.lastIndexOf('.') : -1;
        // The extension is kept only if it is a dot plus 1 to 5 letters or digits. For "song.mp3"
        // that gives ".mp3", while "a.torrent" (7 characters) gets no extension.
        String ext = (dot >= 0 && name.substring(dot).matches("\\.[A-Za-z0-9]{1,5}")) ? name.substring(dot) : "";
        // If fromUri.hashCode() is 255, base is "ff" and the first try is "ff.mp3", then
        // "ff_1.mp3", "ff_2.mp3" and so on while each one exists on disk.
        String base = Integer.toHexString(fromUri.hashCode());
        File file = new File(cacheDirPath, base + ext);
        for (int n = 1; file.exists(); n++) {
            file = new File(cacheDirPath, base + "_" + n + ext);
        }
        return file.getPath();
    }

    /**
     * A copy, so a caller on another thread reads a consistent entry.
     */
    @Override
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * Callers must hold the lock, because this both reads and inserts into the HashMap.
     */
    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    // The cache file format, written by AudioCacheSaver and read by AudioCacheLoader.
    private static final int FILE_VERSION = 1;

    /**
     * Layout: version, entry count, then for each entry the URI, state name, downloaded flag,
     * path, size and resume position. readFrom must read the fields in exactly this order.
     */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.filePath);
            out.writeInt(item.size);
            out.writeInt(item.resumePosition);
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        // A different version fails the whole read, and AudioCacheLoader then answers ERROR.
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        AudioCacheMap map = new AudioCacheMap();
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = new CacheItem();
            String uri = in.readUTF();
            try {
                // A state name this enum does not know is turned into an IOException, so the
                // loader's IOException catch reports it as ERROR.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache state", e);
            }
            item.downloaded = in.readBoolean();
            item.filePath = in.readUTF();
            item.size = in.readInt();
            item.resumePosition = in.readInt();
            // If a URI appears twice, the later entry replaces the earlier one.
            map.items.put(uri, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads these fields back in this order, with no version number.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.state.name());
            // The boolean is sent as 1 or 0, and any nonzero value reads back as true.
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.filePath);
            dest.writeInt(item.size);
            dest.writeInt(item.resumePosition);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = source.readInt(); n > 0; n--) {
                String uri = source.readString();
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(source.readString());
                item.downloaded = source.readInt() != 0;
                item.filePath = source.readString();
                item.size = source.readInt();
                item.resumePosition = source.readInt();
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
