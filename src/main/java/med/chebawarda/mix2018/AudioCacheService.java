/*
 * A bound and started service that owns the audio cache store and acts as an AudioCacheStore
 * itself by forwarding to the cache field. Work runs in helper services started by intent:
 * AudioCacheSaver, AudioCacheLoader and FileDownloader. Their results come back through three
 * receivers registered in onCreate. Those receivers write the package-private fields currentFile,
 * queuedFile, saving, loading and the two pending names, and this service re-announces each result
 * under its own AudioCache broadcast actions. Switching files runs in order: save the current file
 * first, then load the queued one when the save ends.
 */
package med.chebawarda.mix2018;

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

public class AudioCacheService extends Service implements AudioCacheStore {

    private final Handler handler = new Handler();

    /**
     * Kept here by setListener and not passed on to the cache, whose own listener is the
     * ServiceCacheListener set in onCreate.
     */
    CacheListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the file whose contents are in cache. An empty value makes requestFile load directly
     * instead of saving first.
     */
    String currentFile = "";
    /**
     * File to load once the pending save ends. An empty value means nothing is waiting.
     */
    String queuedFile = "";
    boolean saving;
    /**
     * Null until onCreate sets it to an empty string. The saver receiver compares incoming names
     * against it, and saveCache refuses a second save of the same name while it is set.
     */
    String pendingSaveName;

    /**
     * Becomes null in onDestroy, which is why every store method below checks it before use.
     */
    AudioCacheStore cache = new AudioCacheMap();

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED so that broadcasts from
     * other apps are not delivered. Older platforms use the two-argument overload, which has no
     * such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Does nothing for an empty name, a null cache, or a save of this name already pending. The
     * store is cast to AudioCacheMap so it can be sent as a parcelable extra. saving and
     * pendingSaveName are set before the service starts, so the saver receiver can match the
     * result.
     */
    private void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null && !fileName.equals(pendingSaveName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                intent.putExtra("med.chebawarda.mix2018.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                intent.putExtra("med.chebawarda.mix2018.extra.FILENAME", fileName);
                saving = true;
                pendingSaveName = fileName;
                startService(intent);
            }
        }
    }

    /**
     * This and the following store methods forward to cache. When cache is null they return an
     * empty value instead: "", CacheItem.empty(), false or ItemStatus.NONE.
     */
    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final CacheItem getItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final void setItemProgress(String uri, int progress) {
        if (cache != null) cache.setItemProgress(uri, progress);
    }

    @Override
    public final void setItemStatusAndProgress(String uri, int progress, ItemStatus status) {
        if (cache != null) cache.setItemStatusAndProgress(uri, progress, status);
    }

    @Override
    public final void setItemPath(String uri, String path) {
        if (cache != null) cache.setItemPath(uri, path);
    }


    @Override
    public final void setItemStatus(String uri, ItemStatus status) {
        if (cache != null) cache.setItemStatus(uri, status);
    }

    @Override
    public final void setItemFlag(String uri, boolean flag) {
        if (cache != null) cache.setItemFlag(uri, flag);
    }

    @Override
    public final void setListener(CacheListener listener) {
        // Only stored here. The cache keeps the listener attached in onCreate.
        this.listener = listener;
    }

    @Override
    public final boolean containsItem(String uri) {
        return cache != null ? cache.containsItem(uri) : false;
    }

    @Override
    public final boolean isCached(String uri) {
        return cache != null ? cache.isCached(uri) : false;
    }

    @Override
    public final ItemStatus getStatus(String uri) {
        return cache != null ? cache.getStatus(uri) : ItemStatus.NONE;
    }

    @Override
    public final String getLocalPath(String uri) {
        return cache != null ? cache.getLocalPath(uri) : "";
    }

    @Override
    public final String getPartialPath(String uri) {
        return cache != null ? cache.getPartialPath(uri) : "";
    }

    @Override
    public final String getFileName(String uri) {
        return cache != null ? cache.getFileName(uri) : "";
    }


    /**
     * Keeps the playback position on the item of a uri the cache holds.
     */
    public final void setBookmark(String uri, int millis) {
        // The containsItem check ensures getItem is read only for a uri the cache already knows.
        // The bookmark is written straight onto the returned item.
        if (cache != null && cache.containsItem(uri)) cache.getItem(uri).bookmark = millis;
    }

    /**
     * The path of the file of that name under the cache directory.
     */
    public final String getCachePath(String fileName) {
        return new File(getCacheDirectory(), fileName).getPath();
    }

    /**
     * Returns true when it either reports an existing file or starts the downloader. It returns
     * false for a null cache, a null or empty uri, or no network when nothing usable is cached.
     * Example: with overwrite false, if isCached is true but the file was removed from disk, it
     * falls through and downloads again.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay) {
        if (cache != null && uri != null && uri.length() > 0) {
            // already cached and the file is still there: report it instead of downloading again
            if (!overwrite && cache.isCached(uri)) {
                String path = cache.getLocalPath(uri);
                if (new File(path).exists()) {
                    // The existing file is marked READY so listeners see it as usable without a
                    // download.
                    cache.setItemStatus(uri, ItemStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("med.chebawarda.mix2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("med.chebawarda.mix2018.extra.FROM_URI", uri);
                    intent.putExtra("med.chebawarda.mix2018.extra.TO_PATH", path);
                    intent.putExtra("med.chebawarda.mix2018.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            if (NetworkUtils.isAvailable()) {
                // The item is QUEUED before the downloader starts. FileDownloaderReceiver later
                // moves it to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
                cache.setItemStatus(uri, ItemStatus.QUEUED);
                // create parent folders if necessary
                File cacheDirectory = new File(cache.getCacheDirectory());
                cacheDirectory.mkdirs();
                // that's OK, let the downloader complain if needed
                String fileName = cache.getFileName(uri);
                // The item's path is set to the derived file name first, so that getLocalPath on
                // the next lines returns the destination passed as TO_PATH.
                cache.setItemPath(uri, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("med.chebawarda.mix2018.extra.FROM_URI", uri);
                intent.putExtra("med.chebawarda.mix2018.extra.TO_PATH", cache.getLocalPath(uri));
                intent.putExtra("med.chebawarda.mix2018.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("med.chebawarda.mix2018.extra.AUTOPLAY", autoplay);
                // The overwrite argument is used only by the cached-file check above. The
                // downloader always receives false here.
                intent.putExtra("med.chebawarda.mix2018.extra.OVERWRITE", false);
                ArrayList<String> unacceptables = new ArrayList<>();
                // Lists text/html as a MIME type the downloader should not accept for this audio
                // request.
                unacceptables.add("text/html");
                intent.putStringArrayListExtra("med.chebawarda.mix2018.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * A cancel request is sent only while the item's status is DOWNLOADING. The downloader's
     * CANCELLED broadcast then sets the status through FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            ItemStatus status = cache.getStatus(uri);
            if (status == ItemStatus.DOWNLOADING) {
                Intent intent = new Intent("med.chebawarda.mix2018.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
                intent.putExtra("med.chebawarda.mix2018.extra.FROM_URI", uri);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the network is available and the item is cached, even when its path is
     * empty and nothing is done. The real deletion runs asynchronously in DeleteFileTask, and
     * DeleteCallback handles the outcome.
     */
    public final boolean deleteItem(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            if (NetworkUtils.isAvailable()) {
                if (cache.isCached(uri)) {
                    String path = cache.getLocalPath(uri);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            new DeleteFileTask(new DeleteCallback(this, uri, path)).execute(path);
                        } else {
                            // The file is already gone, so the item is reset here at once instead
                            // of through the task.
                            cache.setItemFlag(uri, false); // it was cached but file not found
                            cache.setItemStatus(uri, ItemStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Skips an empty name and a load already pending for that name. It does not check whether a
     * save is in progress. The loader reads the file itself, so no cache is sent. The result
     * arrives in AudioCacheLoaderReceiver, which swaps in the loaded store.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null && !fileName.equals(pendingLoadName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("med.chebawarda.mix2018.extra.FILENAME", fileName);
                loading = true;
                pendingLoadName = fileName;
                startService(intent);
                if (fileName.equals(queuedFile)) queuedFile = "";
            }
        }
    }

    boolean loading;
    /**
     * Null until onCreate sets it to an empty string. It is matched against loader results the
     * same way as pendingSaveName.
     */
    String pendingLoadName;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * There are three cases. With no current file, the requested one loads directly. With a
     * different current file, the request is queued and the current file is saved, and the load
     * follows in AudioCacheSaverReceiver. Asking for the current file only clears the queue.
     */
    public final void requestFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (currentFile != null && currentFile.length() != 0) {
                if (!fileName.equals(currentFile)) {
                    // ask to save the current file
                    queuedFile = fileName;
                    // try to save cache
                    saveCache(currentFile);
                } else {
                    // already the current file
                    queuedFile = "";
                }
            } else {
                // load it
                loadCache(fileName);
            }
        }
    }

    /**
     * Uses the same ERROR action as broadcastFileError and broadcastError, adding the message and
     * sending the uri under the FILE extra.
     */
    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("med.chebawarda.mix2018.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("med.chebawarda.mix2018.extra.ERROR_MESSAGE", message);
        intent.putExtra("med.chebawarda.mix2018.extra.FILE", uri);
        sendBroadcast(intent);
    }

    final void broadcastFileError(String fileName) {
        Intent intent = new Intent();
        intent.setAction("med.chebawarda.mix2018.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("med.chebawarda.mix2018.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("med.chebawarda.mix2018.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("med.chebawarda.mix2018.extra.FROM_URI", uri);
        intent.putExtra("med.chebawarda.mix2018.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("med.chebawarda.mix2018.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("med.chebawarda.mix2018.extra.FROM_URI", uri);
        intent.putExtra("med.chebawarda.mix2018.extra.TO_PATH", toPath);
        intent.putExtra("med.chebawarda.mix2018.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("med.chebawarda.mix2018.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("med.chebawarda.mix2018.extra.FROM_URI", uri);
        intent.putExtra("med.chebawarda.mix2018.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name string, so receivers must use ItemStatus.valueOf to get
     * it back.
     */
    final void broadcastStatusChange(String uri, ItemStatus status) {
        Intent intent = new Intent();
        intent.setAction("med.chebawarda.mix2018.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("med.chebawarda.mix2018.extra.STATUS", status.name());
        intent.putExtra("med.chebawarda.mix2018.extra.FILE", uri);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new LocalBinder wrapping this service is returned for each bind.
        return new LocalBinder(this);
    }

    /**
     * Returning true asks the platform to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    /**
     * A null or shared EMPTY store is replaced with a fresh map before the listener is attached.
     * Each receiver is registered only if it does not already exist, and its pending state is
     * reset at that point.
     */
    @Override
    public void onCreate() {
        // The service is being created
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();
        cache.setListener(new ServiceCacheListener(this));
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("med.chebawarda.mix2018.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("med.chebawarda.mix2018.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("med.chebawarda.mix2018.FileDownloader.broadcast.CANCELLED");
            filter.addAction("med.chebawarda.mix2018.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("med.chebawarda.mix2018.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("med.chebawarda.mix2018.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("med.chebawarda.mix2018.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("med.chebawarda.mix2018.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("med.chebawarda.mix2018.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("med.chebawarda.mix2018.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                pendingLoadName = "";
            }
        }
    }

    /**
     * The receivers are unregistered first, so this service never hears the result of the final
     * save. pendingSaveName is emptied before saveCache runs, so that save is not skipped as a
     * duplicate. cache is cleared only after saveCache, because saveCache does nothing when cache
     * is null.
     */
    @Override
    public void onDestroy() {
        // The service is no longer used and is being destroyed
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            pendingLoadName = "";
        }
        this.saveCache(currentFile);
        if (cache != null) cache.setListener(null);
        cache = null;
    }

    /**
     * An empty or missing file name for SAVE_CACHE or LOAD_CACHE falls back to the default cache
     * file name. START_NOT_STICKY means the platform does not restart the service on its own after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is starting, due to a call to startService()
        String action = intent.getAction();
        if (action.equals("med.chebawarda.mix2018.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("med.chebawarda.mix2018.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("med.chebawarda.mix2018.extra.FILENAME");
            saveCache(fileName == null || fileName.length() == 0 ? "med.chebawarda.mix2018_cache.dat" : fileName);
        } else if (action.equals("med.chebawarda.mix2018.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("med.chebawarda.mix2018.extra.FILENAME");
            loadCache(fileName == null || fileName.length() == 0 ? "med.chebawarda.mix2018_cache.dat" : fileName);
        } else if (action.equals("med.chebawarda.mix2018.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("med.chebawarda.mix2018.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("med.chebawarda.mix2018.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("med.chebawarda.mix2018.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("med.chebawarda.mix2018.extra.AUTOPLAY", false);
            startDownload(uri, overwrite, autoplay);
        } else if (action.equals("med.chebawarda.mix2018.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("med.chebawarda.mix2018.extra.FROM_URI");
            deleteItem(uri);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Sent with an empty FILE extra, so receivers cannot tell which file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("med.chebawarda.mix2018.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("med.chebawarda.mix2018.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("med.chebawarda.mix2018.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("med.chebawarda.mix2018.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("med.chebawarda.mix2018.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("med.chebawarda.mix2018.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("med.chebawarda.mix2018.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("med.chebawarda.mix2018.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }
}
