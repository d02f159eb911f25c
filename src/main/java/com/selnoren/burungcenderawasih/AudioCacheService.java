/*
 * Runs as an Android service that holds a per-URI audio cache store and hands downloads, cache
 * saves and cache loads to other services. It turns their broadcasts into updates to the store and
 * into broadcasts of its own. Each forwarding store method uses the current cache object and
 * returns an empty, false or NONE result when that object is null, as it is after onDestroy.
 * Saving and loading share savingFileName, loadingFileName and pendingFileName: a load of the file
 * being saved waits in pendingFileName until that save's SAVED, CANCELLED or ERROR broadcast
 * arrives. A finished load replaces the whole store with the one in the broadcast and records its
 * name in loadedFileName, which onDestroy saves to.
 */
package com.selnoren.burungcenderawasih;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.selnoren.burungcenderawasih.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore itself, so onBind can hand out the service in place of the map it
 * wraps; each interface method except setListener forwards to the cache field.
 */
public class AudioCacheService extends Service implements AudioCacheStore
{
    /**
     * Name of the cache file whose load last finished; empty until a LOADED broadcast for the file
     * in loadingFileName arrives. onDestroy saves under this name, and an empty value makes that
     * save do nothing.
     */
    String loadedFileName = "";
    /**
     * A load request held back because its file was being saved; empty means none waits. It is
     * cleared when that load starts, from loadCache, the loader receiver or the saver receiver.
     */
    String pendingFileName = "";
    /**
     * Current store, replaced on a finished load and set to null by onDestroy, which is why the
     * forwarding methods check it for null.
     */
    AudioCacheStore cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Outside listener, told of each status change after the STATUS_CHANGE broadcast is sent; may
     * be null.
     */
    private Listener listener;
    private boolean saving;
    /**
     * Name of the save in progress, or empty when none. saveCache uses it to refuse a second save
     * of the same file, and the saver receiver ignores broadcasts whose FILENAME does not match
     * it.
     */
    private String savingFileName;
    private boolean loading;
    /**
     * Name of the load in progress, or empty when none; it blocks a repeat load of the same file
     * and filters loader broadcasts the same way savingFileName filters saver ones.
     */
    private String loadingFileName;

    @Override
    public final CacheItem getItem(String fromUri)
    {
        return (cache != null ? cache.getItem(fromUri) : CacheItem.empty());
    }

    @Override
    public final String getCacheDirectory()
    {
        return (cache != null ? cache.getCacheDirectory() : "");
    }

    @Override
    public final void setListener(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    public final void setProgress(final String fromUri, int progress)
    {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setProgressAndStatus(final String fromUri, int progress, Status status)
    {
        if (cache != null) {
            cache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    @Override
    public final void setStatus(final String fromUri, Status status)
    {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setPath(String fromUri, String toPath)
    {
        if (cache != null) {
            cache.setPath(fromUri, toPath);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded)
    {
        if (cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    @Override
    public final void setPosition(final String fromUri, int position)
    {
        if (cache != null) {
            cache.setPosition(fromUri, position);
        }
    }

    /**
     * Returns true when the item is already usable or a download has been started. It returns
     * false for a null or empty URI, a null store or no network connection. With overwrite false
     * and a cached entry whose file still exists, it marks the item READY and broadcasts
     * ALREADY_IN_CACHE with the autoplay flag. It downloads nothing in that case. A cached entry
     * whose file is gone falls through to a new download.
     */
    final public boolean download(final String fromUri, boolean overwrite, final boolean autoplay)
    {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cache.isCached(fromUri)) {
                String path = cache.getPath(fromUri);
                if (new File(path).exists()) {
                    cache.setStatus(fromUri, Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.selnoren.burungcenderawasih.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.selnoren.burungcenderawasih.extra.FROM_URI", fromUri);
                    intent.putExtra("com.selnoren.burungcenderawasih.extra.TO_PATH", path);
                    intent.putExtra("com.selnoren.burungcenderawasih.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            // When offline, the item's status is left as it was and the call returns false.
            boolean connected = NetworkChecker.isConnected();
            if (connected) {
                cache.setStatus(fromUri, Status.QUEUED);
                // Creates the cache directory before the downloader writes into it; if the
                // directory already exists, mkdirs returns false and that result is ignored.
                new File(cache.getCacheDirectory()).mkdirs();
                final String path = cache.generatePath(fromUri);
                // The generated path is stored first, and TO_PATH below reads it back from the
                // store.
                cache.setPath(fromUri, path);
                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.selnoren.burungcenderawasih.extra.FROM_URI", fromUri);
                downloader.putExtra("com.selnoren.burungcenderawasih.extra.TO_PATH", cache.getPath(fromUri));
                downloader.putExtra("com.selnoren.burungcenderawasih.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.selnoren.burungcenderawasih.extra.AUTOPLAY", autoplay);
                // The downloader always gets OVERWRITE as false, whatever the caller passed; the
                // caller's flag only decides whether the cache check above is skipped.
                downloader.putExtra("com.selnoren.burungcenderawasih.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloader.putStringArrayListExtra("com.selnoren.burungcenderawasih.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Status later moves to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR when
                // FileDownloaderReceiver handles the downloader's broadcasts.
                startService(downloader);
                return true;
            }
        }
        return false;
    }

    /**
     * Generic error broadcast with an empty FILE extra and no message, sent for failed saves and
     * loads and for download errors that carry no message.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.selnoren.burungcenderawasih.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selnoren.burungcenderawasih.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Called by the store's listener on each status change, before the outside listener is told;
     * the status is sent as its enum name.
     */
    final void broadcastStatusChange(final String fileName, Status status)
    {

        Intent intent = new Intent();
        intent.setAction("com.selnoren.burungcenderawasih.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selnoren.burungcenderawasih.extra.STATUS", status.name());
        intent.putExtra("com.selnoren.burungcenderawasih.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(String fromUri)
    {
        return (cache != null ? cache.contains(fromUri) : false);
    }

    @Override
    public final boolean isCached(String fromUri)
    {
        return (cache != null ? cache.isCached(fromUri) : false);
    }

    @Override
    public final Status getStatus(String fromUri)
    {
        return (cache != null ? cache.getStatus(fromUri) : Status.NONE);
    }

    @Override
    public final String getPath(String fromUri)
    {
        return (cache != null ? cache.getPath(fromUri) : "");
    }

    @Override
    public final String getFileName(String fromUri)
    {
        return (cache != null ? cache.getFileName(fromUri) : "");
    }

    @Override
    public final String generatePath(String fromUri)
    {
        return (cache != null ? cache.generatePath(fromUri) : "");
    }

    /**
     * Starts AudioCacheSaver and passes the store in the intent, cast to AudioCacheMap. It ignores
     * a null or empty name, a null store, or a name already being saved, so repeated requests for
     * one file start one save. Saves of different files are not blocked. savingFileName then
     * tracks only the latest, and saver broadcasts for the earlier save are ignored.
     */
    final void saveCache(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent cacheSaver = new Intent(this, AudioCacheSaver.class);
            cacheSaver.putExtra("com.selnoren.burungcenderawasih.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            cacheSaver.putExtra("com.selnoren.burungcenderawasih.extra.FILENAME", fileName);
            saving = true;
            savingFileName = fileName;
            startService(cacheSaver);
        }
    }

    /**
     * Starts AudioCacheLoader unless the name is null or empty, that file is already loading, or
     * the store is null. The store is not touched here; AudioCacheLoaderReceiver swaps in the
     * loaded one when LOADED arrives.
     */
    final void loadCache(String fileName)
    {
        // A load of the file being saved waits as pending until the save ends.
        if (fileName != null && fileName.length() > 0 && fileName.equals(savingFileName)) {
            pendingFileName = fileName;
        } else if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName)) {
            Intent cacheLoader = new Intent(this, AudioCacheLoader.class);
            cacheLoader.putExtra("com.selnoren.burungcenderawasih.extra.FILENAME", fileName);
            loading = true;
            loadingFileName = fileName;
            startService(cacheLoader);
            // A request that was waiting for this file is now running, so it no longer counts as
            // pending.
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Returns true whenever the device is connected and the entry is cached, even if the path is
     * empty or the background delete later fails. It returns false for a null or empty URI, a null
     * store, no connection or an uncached entry. A missing file counts as already deleted: the
     * entry is marked not downloaded and READY at once, with no DELETED broadcast.
     */
    public final boolean delete(final String fromUri)
    {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkChecker.isConnected()) {
                if (cache.isCached(fromUri)) {
                    final String path = cache.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // DeleteFileTask removes the file and reports through onResult; on
                            // failure the entry is left unchanged and an error naming the path is
                            // broadcast.
                            DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteCallback()
                            {
                                @Override
                                public final void onResult(boolean succeed)
                                {
                                    if (!succeed) {
                                        broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                                    } else {
                                        // Through the service's own methods, as onDestroy may have
                                        // dropped the store while the file was being deleted.
                                        setDownloaded(fromUri, false);
                                        setStatus(fromUri, Status.READY);
                                        broadcastDeleted(fromUri, path);
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Error broadcast with a readable message and the URI in FILE, unlike the no-argument form.
     */
    private void broadcastError(String fromUri, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.selnoren.burungcenderawasih.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selnoren.burungcenderawasih.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.selnoren.burungcenderawasih.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    private void broadcastDeleted(String fromUri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.selnoren.burungcenderawasih.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selnoren.burungcenderawasih.extra.FROM_URI", fromUri);
        intent.putExtra("com.selnoren.burungcenderawasih.extra.TO_PATH", path);
        sendBroadcast(intent);

    }

    /**
     * Used by both the saver and loader receivers; FILENAME holds the cache file name, not a URI.
     */
    final void broadcastCancelled(final String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.selnoren.burungcenderawasih.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selnoren.burungcenderawasih.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returns a new ServiceBinder built around this service on each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        // Swaps a missing store or the shared DEFAULT_INSTANCE for a new map, so the listener and
        // status changes set here do not go to that shared default.
        if (cache == null || cache == AudioCacheMap.DEFAULT_INSTANCE) {
            cache = new AudioCacheMap();
        }
        // Turns each status change into a STATUS_CHANGE broadcast and then tells the outside
        // listener; AudioCacheLoaderReceiver installs the same logic on each newly loaded store.
        cache.setListener(new AudioCacheStore.Listener()
        {
            @Override
            public final void onStatusChanged(final String fileName, Status status)
            {
                broadcastStatusChange(fileName, status);
                if (listener != null) {
                    listener.onStatusChanged(fileName, status);
                }
            }
        });

        // Each receiver is created and registered only when its field is null, so a receiver is
        // not registered twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selnoren.burungcenderawasih.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.selnoren.burungcenderawasih.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.selnoren.burungcenderawasih.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.selnoren.burungcenderawasih.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selnoren.burungcenderawasih.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.selnoren.burungcenderawasih.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.selnoren.burungcenderawasih.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, filter);
                // Clearing the save state means a save recorded before this receiver existed no
                // longer blocks a new save of the same file.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selnoren.burungcenderawasih.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.selnoren.burungcenderawasih.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.selnoren.burungcenderawasih.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * On Android 13 (TIRAMISU) and later the receivers are registered as not exported, so other
     * apps cannot deliver these actions to them. Older versions use the two-argument form.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Unregisters the receivers, saves the store, then detaches the listener and drops the store.
     * Because the saver receiver is already gone, this last save gets no SAVED handling. Because
     * savingFileName was just cleared, an earlier save of the same file does not block it.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Must run before cache is set to null, because saveCache does nothing for a null store;
        // with nothing loaded the name is empty and no save starts.
        saveCache(loadedFileName);

        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to the fixed cache file
     * name when FILENAME is missing or empty. START and SET_ITEM do nothing here, and other
     * actions are ignored. START_NOT_STICKY means the system does not recreate the service after
     * killing it unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.selnoren.burungcenderawasih.AudioCache.action.START")) {
        } else if (action.equals("com.selnoren.burungcenderawasih.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.selnoren.burungcenderawasih.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.selnoren.burungcenderawasih_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.selnoren.burungcenderawasih.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.selnoren.burungcenderawasih.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.selnoren.burungcenderawasih_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.selnoren.burungcenderawasih.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.selnoren.burungcenderawasih.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.selnoren.burungcenderawasih.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.selnoren.burungcenderawasih.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.selnoren.burungcenderawasih.extra.AUTOPLAY", false);
            // The return value is dropped, so callers learn the outcome only from broadcasts; a
            // false result, such as being offline, sends none.
            download(fromUri, overwrite, autoplay);
        } else if (action.equals("com.selnoren.burungcenderawasih.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.selnoren.burungcenderawasih.extra.FROM_URI");
            delete(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Maps downloader broadcasts onto store statuses for URIs the store still contains; broadcasts
     * for other URIs are dropped. DOWNLOADING and DOWNLOADED are sent on under this service's own
     * action names with the same URI and path.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.selnoren.burungcenderawasih.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.selnoren.burungcenderawasih.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    final String path = intent.getStringExtra("com.selnoren.burungcenderawasih.extra.TO_PATH");
                    cache.setStatus(fromUri, Status.DOWNLOADING);
                    Intent i = new Intent();
                    i.setAction("com.selnoren.burungcenderawasih.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.selnoren.burungcenderawasih.extra.FROM_URI", fromUri);
                    i.putExtra("com.selnoren.burungcenderawasih.extra.TO_PATH", path);
                    sendBroadcast(i);
                }
            }
            if ("com.selnoren.burungcenderawasih.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.selnoren.burungcenderawasih.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    final String path = intent.getStringExtra("com.selnoren.burungcenderawasih.extra.TO_PATH");
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, Status.DOWNLOADED);
                    // Forwards the AUTOPLAY flag from the downloader's broadcast, defaulting to
                    // false when it is absent.
                    boolean autoplay = intent.getBooleanExtra("com.selnoren.burungcenderawasih.extra.AUTOPLAY", false);

                    Intent i = new Intent();
                    i.setAction("com.selnoren.burungcenderawasih.AudioCache.broadcast.DOWNLOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.selnoren.burungcenderawasih.extra.FROM_URI", fromUri);
                    i.putExtra("com.selnoren.burungcenderawasih.extra.TO_PATH", path);
                    i.putExtra("com.selnoren.burungcenderawasih.extra.AUTOPLAY", autoplay);
                    sendBroadcast(i);
                }
            } else if ("com.selnoren.burungcenderawasih.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.selnoren.burungcenderawasih.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    cache.setStatus(fromUri, Status.CANCELLED);
                }
            } else if ("com.selnoren.burungcenderawasih.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.selnoren.burungcenderawasih.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    cache.setStatus(fromUri, Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.selnoren.burungcenderawasih.extra.ERROR_MESSAGE");
                    // A non-empty message goes out in the FILE extra of an ERROR broadcast;
                    // otherwise the generic error with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent i = new Intent();
                        i.setAction("com.selnoren.burungcenderawasih.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.selnoren.burungcenderawasih.extra.FILE", errorMessage);
                        sendBroadcast(i);
                    } else {
                        broadcastError();
                    }
                }
            }

        }
    }

    /**
     * Acts only on broadcasts for the file in savingFileName. SAVED, CANCELLED and ERROR each end
     * the save the same way and then start any load waiting for it. They rebroadcast SAVED,
     * CANCELLED or a generic ERROR respectively.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.selnoren.burungcenderawasih.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.selnoren.burungcenderawasih.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    Intent i = new Intent();
                    i.setAction("com.selnoren.burungcenderawasih.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.selnoren.burungcenderawasih.extra.FILENAME", fileName);
                    sendBroadcast(i);
                    saving = false;
                    savingFileName = "";
                    // The waiting load starts only after savingFileName is cleared; otherwise
                    // loadCache would see the same name and park it as pending again.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.selnoren.burungcenderawasih.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.selnoren.burungcenderawasih.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.selnoren.burungcenderawasih.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.selnoren.burungcenderawasih.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Acts only on broadcasts for the file in loadingFileName. On LOADED the whole store is
     * replaced by the map in the broadcast, so entries and statuses held in memory before the load
     * are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.selnoren.burungcenderawasih.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.selnoren.burungcenderawasih.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.selnoren.burungcenderawasih.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // Reattaches the status logic from onCreate; without it, status changes on the
                    // loaded store would reach neither broadcastStatusChange nor the outside
                    // listener.
                    cache.setListener(new Listener()
                    {
                        @Override
                        public final void onStatusChanged(final String fileName, Status status)
                        {
                            broadcastStatusChange(fileName, status);
                            if (listener != null) {
                                listener.onStatusChanged(fileName, status);
                            }
                        }
                    });

                    Intent i = new Intent();
                    i.setAction("com.selnoren.burungcenderawasih.AudioCache.broadcast.LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.selnoren.burungcenderawasih.extra.FILENAME", fileName);
                    sendBroadcast(i);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.selnoren.burungcenderawasih.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.selnoren.burungcenderawasih.extra.FILENAME");
                // A cancelled or failed load leaves the store and loadedFileName as they were and
                // only clears the loading state.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.selnoren.burungcenderawasih.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.selnoren.burungcenderawasih.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
