/*
 * Runs a bound and started Android service that keeps a map of audio entries keyed by source URI.
 * It hands file downloads, cache saves and cache loads to separate services and relays their
 * results as broadcasts limited to this app. Commands arrive either as start intents in
 * onStartCommand or as direct calls through the binder, and most query and update methods delegate
 * to the current map, returning defaults once it is null. Each worker reports back through one of
 * three inner receivers registered in onCreate, which update entry state in the map or swap the
 * map itself. Saves and loads are tracked by the filename in flight, so a cache switch saves the
 * loaded file first and starts the load only after that save reports back.
 */
package com.pelvodor.atha;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheLoadCallback itself, so bound clients use the same interface as the map while
 * every call is forwarded to whatever map the cache field currently holds.
 */
public class AudioCacheService extends Service implements CacheLoadCallback {
    /**
     * Name of the cache file whose contents are in cache; it stays empty until a load succeeds,
     * and switchCache treats empty as nothing loaded.
     */
    private String loadedFileName = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * File to load once the save of the current file finishes; switchCache sets it and the saver
     * receiver consumes it on any save outcome.
     */
    private String pendingLoad = "";
    /**
     * Filename of the load request in flight; loader replies carrying any other name are ignored,
     * and loadCache skips a new request for this same name.
     */
    private String pendingLoadFile;
    /**
     * Same role as pendingLoadFile for saves, so a second save of one file is not started while
     * the first is outstanding.
     */
    private String pendingSaveFile;
    private boolean saving;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Client listener set through setListener; it gets each status change after the change has
     * been broadcast.
     */
    private CacheListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Current entry map; replaced wholesale when a load completes and set to null in onDestroy,
     * which is why every delegating method checks it.
     */
    private CacheLoadCallback cache = new AudioCacheMap();
    private final Handler handler = new Handler();

    @Override
    public void onCreate() {
        // Passes the app cache directory to AudioCacheMap before the map is used.
        AudioCacheMap.setCacheDir(getCacheDir());
        // Ensures the service holds a fresh map of its own when the field is null or refers to the
        // shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Each status change in the map is broadcast to the app first, then passed to the bound
        // client's listener if one is set; the loader receiver installs the same wrapper on any
        // map that replaces this one.
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                broadcastStatus(fromUri, status);

                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });

        // The null checks keep a repeated setup from registering a receiver twice; onDestroy
        // unregisters and nulls each one.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvodor.atha.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.pelvodor.atha.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.pelvodor.atha.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.pelvodor.atha.FileDownloader.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT lets worker broadcasts that carry that category still match
            // the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvodor.atha.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.pelvodor.atha.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.pelvodor.atha.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);

                // Save tracking starts with no file in flight, so the first saveCache call is not
                // taken for a duplicate.
                saving = false;
                pendingSaveFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvodor.atha.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.pelvodor.atha.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.pelvodor.atha.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);

                loading = false;
                pendingLoadFile = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so replies from workers still running after
        // this point are not handled by this instance.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            pendingSaveFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loading = false;
            pendingLoadFile = "";
        }

        // Persists the loaded map under its own file name; saveCache does nothing if no file was
        // ever loaded, and since the saver receiver is already gone, the SAVED reply is not
        // handled here.
        saveCache(loadedFileName);

        // Detaching the listener and dropping the map turns every later delegate call into a no-op
        // or a default value.
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance, through which clients call
        // the public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them had unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions are compared by calling equals on this string, so every start intent must carry
        // an action.
        String action = intent.getAction();

        // The START action only brings the service up, since onCreate has already done the setup.
        if (!action.equals("com.pelvodor.atha.AudioCache.action.START")) {
            if (action.equals("com.pelvodor.atha.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.pelvodor.atha.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    // A missing or empty FILENAME extra falls back to the default cache file name.
                    filename = CACHE_FILENAME;
                }
                saveCache(filename);

            } else if (action.equals("com.pelvodor.atha.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.pelvodor.atha.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    filename = CACHE_FILENAME;
                }
                loadCache(filename);

            } else if (action.equals("com.pelvodor.atha.AudioCache.action.SET_ITEM")) {
                // ignored

            } else if (action.equals("com.pelvodor.atha.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.pelvodor.atha.extra.FROM_URI");
                // OVERWRITE and AUTOPLAY default to false when absent, and the boolean result of
                // download is discarded here.
                download(fromUri, intent.getBooleanExtra("com.pelvodor.atha.extra.OVERWRITE", false), intent.getBooleanExtra("com.pelvodor.atha.extra.AUTOPLAY", false));

            } else if (action.equals("com.pelvodor.atha.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra("com.pelvodor.atha.extra.FROM_URI");
                deleteFile(fromUri);
            }
        }

        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service unless new start intents are pending.
        return START_NOT_STICKY;
    }

    private static final String CACHE_FILENAME = "com.pelvodor.atha_cache.dat";

    /**
     * From TIRAMISU (API 33) on, a receiver registered at runtime must state whether it is
     * exported; NOT_EXPORTED keeps other apps' broadcasts out, while older versions use the plain
     * overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Setting the package limits delivery of the broadcast to receivers inside this app.
     */
    private void sendAppBroadcast(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheSaver with the whole map in the intent; an empty name, or the name of the
     * save already in flight, is skipped, so two saves of one file never overlap.
     */
    private void saveCache(String file) {
        if (file != null && file.length() > 0) {
            if (cache != null && !file.equals(this.pendingSaveFile)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                // The map is sent as an AudioCacheMap Parcelable extra, alongside the target file
                // name.
                saverIntent.putExtra("com.pelvodor.atha.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                saverIntent.putExtra("com.pelvodor.atha.extra.FILENAME", file);

                // State is recorded before startService, so a repeat call made before the reply
                // arrives is recognised as a duplicate.
                this.saving = true;
                this.pendingSaveFile = file;
                startService(saverIntent);
            }
        }
    }

    /**
     * Asks AudioCacheLoader to read the named file; the result arrives later through
     * AudioCacheLoaderReceiver, which swaps the map only if the reply names pendingLoadFile.
     */
    final void loadCache(String file) {
        if (file != null && file.length() > 0) {
            if (cache != null && !file.equals(this.pendingLoadFile)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.pelvodor.atha.extra.FILENAME", file);

                this.loading = true;
                this.pendingLoadFile = file;
                startService(loaderIntent);

                // A load started directly for the file that switchCache was waiting on clears that
                // wait, so the later save reply does not load it a second time.
                if (file.equals(this.pendingLoad)) {
                    this.pendingLoad = "";
                }

            }
        }
    }

    /**
     * Example: with a.dat loaded, switchCache("b.dat") stores b.dat in pendingLoad and saves
     * a.dat; when the saver reports a.dat as saved, cancelled or failed, the receiver calls
     * loadCache("b.dat"). Calling switchCache("a.dat") instead only clears any pending switch.
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (this.loadedFileName == null || this.loadedFileName.length() == 0) {
                // no cache loaded yet:
                loadCache(filename);

            } else if (!filename.equals(this.loadedFileName)) {
                // if loaded filename is different, save it first and load afterwards:
                this.pendingLoad = filename;
                // If a save of this file is already in flight, saveCache starts nothing new, and
                // the pending load still runs when that earlier save reports back.
                saveCache(this.loadedFileName);

            } else {
                // same filename
                this.pendingLoad = "";
            }
        }
    }

    // Implements "CacheLoadCallback" interface:
    @Override
    public final void setListener(CacheListener cacheListener) {
        this.listener = cacheListener;
    }

    @Override
    public final void setItemSize(String fromUri, int size) {
        // Each setter forwards to the current map and is silently dropped once onDestroy has
        // cleared it.
        if (cache != null) {
            cache.setItemSize(fromUri, size);
        }
    }

    @Override
    public final void setItemSizeAndStatus(String fromUri, int size, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setItemSizeAndStatus(fromUri, size, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setFilePath(String fromUri, String toPath) {
        if (cache != null) {
            cache.setFilePath(fromUri, toPath);
        }
    }

    @Override
    public final void setSaved(String fromUri, boolean saved) {
        if (cache != null) {
            cache.setSaved(fromUri, saved);
        }
    }

    @Override
    public final void setResumePosition(String fromUri, int position) {
        if (cache != null) {
            cache.setResumePosition(fromUri, position);
        }
    }

    /**
     * Returns true when the file is already on disk (announced with ALREADY_IN_CACHE) or when a
     * download was handed to FileDownloader; it returns false for a null map, an empty URI, or
     * caching disabled in CachePreferences.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // overwrite=false & media already in cache and audio file exists:
                if (!overwrite && cache.isCached(fromUri)) {
                    String inFile = cache.getFilePath(fromUri);
                    // An entry whose file is no longer on disk falls through and is downloaded
                    // again.
                    if (new File(inFile).exists()) {
                        // The entry is set to READY before the ALREADY_IN_CACHE broadcast, which
                        // carries the existing path and the AUTOPLAY flag.
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);

                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction("com.pelvodor.atha.AudioCache.broadcast.ALREADY_IN_CACHE");
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra("com.pelvodor.atha.extra.FROM_URI", fromUri);
                        bcastIntent.putExtra("com.pelvodor.atha.extra.TO_PATH", inFile);
                        bcastIntent.putExtra("com.pelvodor.atha.extra.AUTOPLAY", autoplay);
                        sendAppBroadcast(bcastIntent);

                        return true;
                    }
                }

                // With caching disabled nothing is queued and the method returns false, even when
                // overwrite was requested.
                if (CachePreferences.isCacheEnabled()) {
                    // QUEUED is set before the downloader starts; its DOWNLOADING broadcast later
                    // moves the entry on through the receiver below.
                    cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                    // create cache dir:
                    File audioDir = new File(cache.getCacheDirPath());
                    // The result of mkdirs is ignored, so a directory that already exists is fine.
                    audioDir.mkdirs();

                    // generate file path:
                    String outFile = cache.generateFilePath(fromUri);
                    // The generated path is stored in the entry first and then read back for
                    // TO_PATH, so the downloader writes to the path the map records.
                    cache.setFilePath(fromUri, outFile);

                    Intent serviceIntent = new Intent(this, FileDownloader.class);
                    serviceIntent.putExtra("com.pelvodor.atha.extra.FROM_URI", fromUri);
                    serviceIntent.putExtra("com.pelvodor.atha.extra.TO_PATH", cache.getFilePath(fromUri));
                    serviceIntent.putExtra("com.pelvodor.atha.extra.ACCEPT_HEADER", "audio/*");
                    serviceIntent.putExtra("com.pelvodor.atha.extra.AUTOPLAY", autoplay);
                    // The downloader always gets OVERWRITE false; the overwrite argument only
                    // decides whether the cached-file shortcut above is tried.
                    serviceIntent.putExtra("com.pelvodor.atha.extra.OVERWRITE", false);

                    ArrayList<String> mimeTypes = new ArrayList<String>();
                    mimeTypes.add("text/html");
                    serviceIntent.putStringArrayListExtra("com.pelvodor.atha.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                    startService(serviceIntent);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Called by the map listener for each status change; the status travels as its enum name
     * string under STATUS and the URI under FILE.
     */
    final void broadcastStatus(String fromUri, CacheItem.CacheState status) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction("com.pelvodor.atha.AudioCache.broadcast.STATUS_CHANGE");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.pelvodor.atha.extra.STATUS", status.name());
        bcastIntent.putExtra("com.pelvodor.atha.extra.FILE", fromUri);
        sendAppBroadcast(bcastIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction("com.pelvodor.atha.AudioCache.broadcast.CANCELLED");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.pelvodor.atha.extra.FILENAME", filename);
        sendAppBroadcast(bcastIntent);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when a worker reports failure
     * without details.
     */
    final void broadcastError() {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction("com.pelvodor.atha.AudioCache.broadcast.ERROR");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.pelvodor.atha.extra.FILE", "");
        sendAppBroadcast(bcastIntent);
    }

    /**
     * Only a DOWNLOADING entry leads to a CANCEL intent for FileDownloader; QUEUED and every other
     * state are left alone. If the downloader then reports CANCELLED, the receiver below sets that
     * state.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheState state = cache.getStatus(fromUri);

                if (state != CacheItem.CacheState.QUEUED) {
                    if (state == CacheItem.CacheState.DOWNLOADING) {
                        Intent intent = new Intent("com.pelvodor.atha.FileDownloader.action.CANCEL", null, getApplicationContext(),
                                FileDownloader.class);
                        intent.putExtra("com.pelvodor.atha.extra.FROM_URI", fromUri);
                        startService(intent);
                    }
                }
            }
        }
    }

    /**
     * Returns true whenever caching is enabled and the URI is cached, even if the entry has no
     * path or the deletion later fails; the result says the request was taken, not that a file was
     * removed.
     */
    public final boolean deleteFile(final String fromUri) {
        boolean handled = false;

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (CachePreferences.isCacheEnabled() && cache.isCached(fromUri)) {
                handled = true;
                final String localPath = cache.getFilePath(fromUri);

                if (localPath != null && localPath.length() > 0) {
                    // Existing files are deleted by FileDeleteTask, and the map is updated only in
                    // its callback, once the outcome is known.
                    if (new File(localPath).exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean deleted) {
                                if (deleted) {
                                    // The entry stays in the map as READY but not saved, so it can
                                    // be downloaded again later; a destroyed service has no map.
                                    if (cache != null) {
                                        cache.setSaved(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                    }

                                    broadcastDeleted(fromUri, localPath);

                                } else {
                                    broadcastDeleteError(fromUri, localPath);
                                }
                            }
                        });

                        task.execute(localPath);

                    } else {
                        // A file already gone from disk needs no task: the entry is reset at once,
                        // and no DELETED broadcast is sent.
                        cache.setSaved(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
            }
        }

        return handled;
    }

    final void broadcastDeleted(String fromUri, String localPath) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction("com.pelvodor.atha.AudioCache.broadcast.DELETED");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.pelvodor.atha.extra.FROM_URI", fromUri);
        bcastIntent.putExtra("com.pelvodor.atha.extra.TO_PATH", localPath);
        sendAppBroadcast(bcastIntent);
    }

    final void broadcastDeleteError(String fromUri, String localPath) {
        // The message is the localized unable_to_delete_file string formatted with the local path.
        String errMsg = getString(R.string.unable_to_delete_file, localPath);

        Intent bcastIntent = new Intent();
        bcastIntent.setAction("com.pelvodor.atha.AudioCache.broadcast.ERROR");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.pelvodor.atha.extra.ERROR_MESSAGE", errMsg);
        bcastIntent.putExtra("com.pelvodor.atha.extra.FILE", fromUri);
        sendAppBroadcast(bcastIntent);
    }

    /**
     * Once the map is null, queries return neutral defaults: false, NONE, empty strings or
     * CacheItem.empty().
     */
    @Override
    public final boolean hasItem(String fromUri) {
        return (cache != null) ? cache.hasItem(fromUri) : false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        return (cache != null) ? cache.isCached(fromUri) : false;
    }

    @Override
    public final CacheItem.CacheState getStatus(String fromUri) {
        return (cache != null) ? cache.getStatus(fromUri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getCacheDirPath() {
        return (cache != null) ? cache.getCacheDirPath() : "";
    }

    @Override
    public final String getFilePath(String fromUri) {
        return (cache != null) ? cache.getFilePath(fromUri) : "";
    }

    @Override
    public final String getFileName(String fromUri) {
        return (cache != null) ? cache.getFileName(fromUri) : "";
    }

    @Override
    public final String generateFilePath(String fromUri) {
        return (cache != null) ? cache.generateFilePath(fromUri) : "";
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * Maps FileDownloader broadcasts to entry states: DOWNLOADING, DOWNLOADED with saved set,
     * CANCELLED, or ERROR. It re-sends the downloading, downloaded and error cases under
     * AudioCache actions. Broadcasts for URIs with no entry in the current map, such as entries
     * from a map that a load has since replaced, are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This check stands apart from the else-if chain below; since the actions are
            // distinct, at most one branch runs per broadcast.
            if ("com.pelvodor.atha.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvodor.atha.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    String outFile = intent.getStringExtra("com.pelvodor.atha.extra.TO_PATH");

                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction("com.pelvodor.atha.AudioCache.broadcast.DOWNLOADING");
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra("com.pelvodor.atha.extra.FROM_URI", fromUri);
                    bcastIntent.putExtra("com.pelvodor.atha.extra.TO_PATH", outFile);
                    sendAppBroadcast(bcastIntent);
                }
            }

            if ("com.pelvodor.atha.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvodor.atha.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    String outFile = intent.getStringExtra("com.pelvodor.atha.extra.TO_PATH");

                    // Both the saved flag and the DOWNLOADED state are set before the app-wide
                    // DOWNLOADED broadcast, which passes AUTOPLAY through from the downloader.
                    cache.setSaved(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.pelvodor.atha.extra.AUTOPLAY", false);

                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction("com.pelvodor.atha.AudioCache.broadcast.DOWNLOADED");
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra("com.pelvodor.atha.extra.FROM_URI", fromUri);
                    bcastIntent.putExtra("com.pelvodor.atha.extra.TO_PATH", outFile);
                    bcastIntent.putExtra("com.pelvodor.atha.extra.AUTOPLAY", autoplay);
                    sendAppBroadcast(bcastIntent);
                }

            } else if ("com.pelvodor.atha.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvodor.atha.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    // Cancellation only updates the entry state; no CANCELLED broadcast is sent
                    // from here.
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }

            } else if ("com.pelvodor.atha.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvodor.atha.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                    String errMessage = intent.getStringExtra("com.pelvodor.atha.extra.ERROR_MESSAGE");
                    // A downloader message is forwarded together with the URI; without one, the
                    // generic broadcastError is sent, which carries no URI.
                    if (errMessage != null && errMessage.length() > 0) {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction("com.pelvodor.atha.AudioCache.broadcast.ERROR");
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The downloader message goes under ERROR_MESSAGE and the track under FILE.
                        bcastIntent.putExtra("com.pelvodor.atha.extra.ERROR_MESSAGE", errMessage);
                        bcastIntent.putExtra("com.pelvodor.atha.extra.FILE", fromUri);
                        sendAppBroadcast(bcastIntent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver, counting a reply only if its filename equals
     * pendingSaveFile. Saved, cancelled and error all clear the save state and then start any load
     * queued by switchCache, so a failed save does not block a switch.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelvodor.atha.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.pelvodor.atha.extra.FILENAME");

                // Replies with a null name or a name other than the save in flight are ignored.
                if (filename != null && filename.equals(pendingSaveFile)) {
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction("com.pelvodor.atha.AudioCache.broadcast.SAVED");
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra("com.pelvodor.atha.extra.FILENAME", filename);
                    sendAppBroadcast(bcastIntent);

                    saving = false;
                    pendingSaveFile = "";

                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        // pendingLoad is cleared again after the call because loadCache leaves it
                        // set when it skips the request, for example when that file is already
                        // being loaded.
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }

            } else if ("com.pelvodor.atha.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelvodor.atha.extra.FILENAME");

                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastCancelled(filename);

                    saving = false;
                    pendingSaveFile = "";

                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }

            } else if ("com.pelvodor.atha.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelvodor.atha.extra.FILENAME");

                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastError();

                    saving = false;
                    pendingSaveFile = "";

                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader; only a reply naming pendingLoadFile counts, and only
     * LOADED changes the map or loadedFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelvodor.atha.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.pelvodor.atha.extra.FILENAME");

                if (filename != null && filename.equals(pendingLoadFile)) {
                    loadedFileName = filename;
                    // The map is replaced by the one carried in the reply, and the previous map's
                    // entries are dropped without being saved here.
                    cache = intent.getParcelableExtra("com.pelvodor.atha.extra.AUDIO_CACHE");

                    // Clears a queued switch to this same file, so a later save reply does not
                    // load it again.
                    if (filename.equals(pendingLoad)) {
                        pendingLoad = "";
                    }

                    // Gives the new map the same forwarding listener that onCreate installed on
                    // the first one.
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                            broadcastStatus(fromUri, status);

                            if (listener != null) {
                                listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });

                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction("com.pelvodor.atha.AudioCache.broadcast.LOADED");
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra("com.pelvodor.atha.extra.FILENAME", filename);
                    sendAppBroadcast(bcastIntent);

                    loading = false;
                    pendingLoadFile = "";
                }

            } else if ("com.pelvodor.atha.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelvodor.atha.extra.FILENAME");

                // On cancel or error, the previous map and loadedFileName stay in place and only
                // the load tracking is reset.
                if (filename != null && filename.equals(pendingLoadFile)) {
                    broadcastCancelled(filename);

                    loading = false;
                    pendingLoadFile = "";
                }

            } else if ("com.pelvodor.atha.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelvodor.atha.extra.FILENAME");

                if (filename != null && filename.equals(pendingLoadFile)) {
                    broadcastError();

                    loading = false;
                    pendingLoadFile = "";
                }
            }
        }
    }
}
