/*
 * Keeps per-URI audio download state (status, progress, path, cached flag) for the app. It
 * forwards every CacheStore call to an inner store, starts the FileDownloader, AudioCacheSaver and
 * AudioCacheLoader services, and relays their results as AudioCache.broadcast.* intents. Three
 * nested receivers, registered in onCreate and removed in onDestroy, turn the helper services'
 * broadcasts into changes to the store and to the service's own fields. The file-name fields and
 * the loading/saving flags let switchCache save the current cache first and load the next one only
 * after the saver replies. After onDestroy the store is null, and the delegating methods return
 * fallback values.
 */
package com.lanvilia.fatihseferagic;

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

public class AudioCacheService extends Service implements CacheStore {
    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file whose contents are in the store. It is set only when a LOADED reply
     * matches loadingFileName. While it is empty, switchCache loads directly instead of saving
     * first.
     */
    String loadedFileName = "";
    /**
     * Name of the file being loaded or saved. It is used to skip a repeat request for the same
     * file and to match the loader's or saver's reply. It is reset to "" when a reply arrives, in
     * onCreate and in onDestroy.
     */
    String loadingFileName;
    String savingFileName;
    /**
     * File that switchCache wants loaded once the current save finishes. An empty string means
     * none is waiting.
     */
    String pendingFileName = "";
    /**
     * Store that all CacheStore calls are forwarded to. It starts as a fresh AudioCacheMap, is
     * replaced by the map a LOADED reply carries, and is set to null in onDestroy. Every use
     * outside the receivers checks it for null first.
     */
    CacheStore cache = new AudioCacheMap();
    /**
     * Only stored here. The store's own listener is a ServiceCacheListener attached in onCreate
     * and after each load.
     */
    CacheListener listener;
    /**
     * These flags are true while a load or save request is in flight, and are cleared by any reply
     * for that file.
     */
    boolean loading;
    boolean saving;

    public AudioCacheService() {
    }

    @Override
    public CacheItem getItem(String fromUri) {
        // Once onDestroy has nulled the store, this returns CacheItem.empty(). The other
        // delegating getters fall back in the same way to "", false, -1 or NONE, and the setters
        // do nothing.
        return cache!=null?cache.getItem(fromUri):CacheItem.empty();
    }

    @Override
    public String getDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        if (cache != null)
            cache.setProgress(fromUri, progress);
    }

    @Override
    public void setProgressAndStatus(String fromUri, int progress, AudioStatus status) {
        if (cache != null)
            cache.setProgressAndStatus(fromUri, progress, status);
    }

    @Override
    public void setStatus(String fromUri, AudioStatus status) {
        if (cache != null)
            cache.setStatus(fromUri, status);
    }

    @Override
    public void setPath(String fromUri, String toPath) {
        if (cache != null)
            cache.setPath(fromUri, toPath);
    }

    /**
     * Tells app listeners that a download finished, passing on the downloader's source and target
     * together with the autoplay flag given to download().
     */
    void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lanvilia.fatihseferagic.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lanvilia.fatihseferagic.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.lanvilia.fatihseferagic.extra.TO_PATH", toPath);
        broadcastIntent.putExtra("com.lanvilia.fatihseferagic.extra.AUTOPLAY", autoplay);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void setCached(String fromUri, boolean isCached) {
        if (cache != null)
            cache.setCached(fromUri, isCached);
    }

    /**
     * Returns true if a download was started or the item is already usable. It returns false for a
     * null or empty URI, a null store, or when a download is needed but NetworkUtils reports no
     * network. Example: not cached, network up → status QUEUED, a new path is stored,
     * FileDownloader is started, and true is returned.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        boolean rv = false;
        if (cache != null && fromUri != null && fromUri.length()>0) {
            // A download is needed when overwrite is requested, when the item is not marked
            // cached, or when it is marked cached but its file has gone. In that last case the
            // stale entry is downloaded again.
            if(overwrite || !cache.isCached(fromUri) || !new File(cache.getPath(fromUri)).exists()) {
                if (NetworkUtils.isAvailable()) {
                    // The item stays QUEUED until the downloader broadcasts DOWNLOADING.
                    // cancelDownload acts only after that.
                    cache.setStatus(fromUri, AudioStatus.QUEUED);
                    // Creates the cache directory so the downloader can write to the generated
                    // path.
                    new File(cache.getDirectory()).mkdirs();
                    // A fresh path is generated and stored on every download. getPath is read back
                    // below, so the downloader gets exactly the stored value.
                    String toPath = cache.generatePath(fromUri);
                    cache.setPath(fromUri, toPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.lanvilia.fatihseferagic.extra.FROM_URI", fromUri);
                    intent.putExtra("com.lanvilia.fatihseferagic.extra.TO_PATH", cache.getPath(fromUri));
                    intent.putExtra("com.lanvilia.fatihseferagic.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.lanvilia.fatihseferagic.extra.AUTOPLAY", autoplay);
                    intent.putExtra("com.lanvilia.fatihseferagic.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.lanvilia.fatihseferagic.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(intent);
                    rv = true;
                }
            }
            else {
                // The item is already cached and its file exists, so nothing is downloaded. The
                // item becomes READY and listeners get ALREADY_IN_CACHE with the same extras a
                // finished download would carry; no network check is made on this path.
                String path = cache.getPath(fromUri);
                cache.setStatus(fromUri, AudioStatus.READY);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.lanvilia.fatihseferagic.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.lanvilia.fatihseferagic.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.lanvilia.fatihseferagic.extra.TO_PATH", path);
                broadcastIntent.putExtra("com.lanvilia.fatihseferagic.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcastIntent);
                rv = true;
            }
        }
        return rv;
    }

    /**
     * Generic error with an empty FILE extra. It is used for saver and loader errors, and for
     * downloader errors that carry no message, so receivers cannot tell which item failed.
     */
    void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lanvilia.fatihseferagic.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lanvilia.fatihseferagic.extra.FILE", "");
        sendBroadcast(broadcastIntent);
    }

    void broadcastStatusChange(String fromUri, AudioStatus status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lanvilia.fatihseferagic.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum's name() string.
        broadcastIntent.putExtra("com.lanvilia.fatihseferagic.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.lanvilia.fatihseferagic.extra.FILE", fromUri);
        sendBroadcast(broadcastIntent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lanvilia.fatihseferagic.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lanvilia.fatihseferagic.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.lanvilia.fatihseferagic.extra.TO_PATH", toPath);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public boolean contains(String fromUri) {
        return cache!=null?cache.contains(fromUri):false;
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lanvilia.fatihseferagic.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lanvilia.fatihseferagic.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.lanvilia.fatihseferagic.extra.TO_PATH", toPath);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public boolean isCached(String fromUri) {
        return cache!=null?cache.isCached(fromUri):false;
    }

    @Override
    public int getProgress(String fromUri) {
        return cache!=null?cache.getProgress(fromUri):-1;
    }

    /**
     * Uses the same ERROR action as broadcastError and broadcastFileError. Only this one adds
     * ERROR_MESSAGE.
     */
    void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lanvilia.fatihseferagic.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lanvilia.fatihseferagic.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.lanvilia.fatihseferagic.extra.FILE", fromUri);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public AudioStatus getStatus(String fromUri) {
        return cache!=null?cache.getStatus(fromUri):AudioStatus.NONE;
    }

    @Override
    public String getPath(String fromUri) {
        return cache!=null?cache.getPath(fromUri):"";
    }

    @Override
    public String getFileNameFor(String fromUri) {
        return cache != null ? cache.getFileNameFor(fromUri) : "";
    }

    @Override
    public String generatePath(String fromUri) {
        return cache!=null?cache.generatePath(fromUri):"";
    }

    /**
     * Skips a null or empty name, a null store, or a save already running for the same file. A
     * save for a different file can still start, and it overwrites savingFileName, so the receiver
     * then ignores the earlier file's reply. The store here is always an AudioCacheMap, so the
     * cast holds and the map travels as a parcel extra.
     */
    void saveCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.lanvilia.fatihseferagic.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.lanvilia.fatihseferagic.extra.FILENAME", filename);
            saving = true;
            savingFileName = filename;
            startService(intent);
        }
    }

    /**
     * Same guards as saveCache, keyed on loadingFileName. Clearing pendingFileName when it names
     * this file stops the saver receiver from starting the same load a second time.
     */
    void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lanvilia.fatihseferagic.extra.FILENAME", filename);
            loading = true;
            loadingFileName = filename;
            startService(intent);
            if(filename.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate() {
        // The store is replaced if it is null or the shared EMPTY instance, so this service never
        // writes into that shared map.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // The listener is attached here, and again after every load, because a loaded map arrives
        // without one.
        cache.setListener(new ServiceCacheListener(this));
        // Each receiver is created and registered only if absent, so a receiver is never
        // registered twice.
        if (downloaderReceiver == null) {
            IntentFilter receiverIntentFilter = new IntentFilter("com.lanvilia.fatihseferagic.FileDownloader.broadcast.DOWNLOADED");
            receiverIntentFilter.addAction("com.lanvilia.fatihseferagic.FileDownloader.broadcast.DOWNLOADING");
            receiverIntentFilter.addAction("com.lanvilia.fatihseferagic.FileDownloader.broadcast.CANCELLED");
            receiverIntentFilter.addAction("com.lanvilia.fatihseferagic.FileDownloader.broadcast.ERROR");
            receiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, receiverIntentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter receiverIntentFilter = new IntentFilter("com.lanvilia.fatihseferagic.AudioCacheSaver.broadcast.SAVED");
            receiverIntentFilter.addAction("com.lanvilia.fatihseferagic.AudioCacheSaver.broadcast.CANCELLED");
            receiverIntentFilter.addAction("com.lanvilia.fatihseferagic.AudioCacheSaver.broadcast.ERROR");
            receiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, receiverIntentFilter);
                // A new saver or loader receiver cannot match replies to earlier requests, so the
                // in-flight state is reset with it.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter receiverIntentFilter = new IntentFilter("com.lanvilia.fatihseferagic.AudioCacheLoader.broadcast.LOADED");
            receiverIntentFilter.addAction("com.lanvilia.fatihseferagic.AudioCacheLoader.broadcast.CANCELLED");
            receiverIntentFilter.addAction("com.lanvilia.fatihseferagic.AudioCacheLoader.broadcast.ERROR");
            receiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, receiverIntentFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * On Android 13 and later, a receiver registered at runtime must state whether it is exported.
     * RECEIVER_NOT_EXPORTED accepts only broadcasts from this app; older versions use the
     * two-argument call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * ERROR broadcast that names the item but carries no message.
     */
    void broadcastFileError(String fromUri) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lanvilia.fatihseferagic.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lanvilia.fatihseferagic.extra.FILE", fromUri);
        sendBroadcast(broadcastIntent);
    }

    /**
     * The order matters. Receivers are unregistered first, and the saving state is reset before
     * saveCache, so the final save of loadedFileName is not skipped as a repeat. The store is
     * nulled only afterwards because saveCache needs it. The reply to this last save arrives after
     * the saver receiver is gone.
     */
    @Override
    public void onDestroy() {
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
        saveCache(loadedFileName);
        if(cache!=null)
            cache.setListener(null);
        cache = null;
    }

    /**
     * Example: with nothing loaded, switchCache("a.dat") loads a.dat at once. With a.dat loaded,
     * switchCache("b.dat") records b.dat as pending and saves a.dat, and the saver reply then
     * loads b.dat. Asking for the file already loaded only clears any pending switch.
     */
    public void switchCache(String filename) {
        if(filename != null && filename.length()>0) {
            if(loadedFileName == null || loadedFileName.length()==0) {
                loadCache(filename);
            }
            else {
                if(!filename.equals(loadedFileName)) {
                    // The current cache is saved first; the pending one is loaded once saving ends.
                    pendingFileName = filename;
                    saveCache(loadedFileName);
                }
                else {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Only an item the downloader has reported as DOWNLOADING gets a CANCEL request. The status
     * becomes CANCELLED only when the downloader's CANCELLED broadcast comes back.
     */
    public void cancelDownload(String fromUri) {
        if(cache!=null && fromUri != null && fromUri.length()>0) {
            AudioStatus status = cache.getStatus(fromUri);
            if(status != AudioStatus.QUEUED && status == AudioStatus.DOWNLOADING) {
                Intent intent = new Intent("com.lanvilia.fatihseferagic.FileDownloader.action.CANCEL", null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.lanvilia.fatihseferagic.extra.FROM_URI", fromUri);
                startService(intent);
            }
        }
    }

    /**
     * Works only for a cached item while NetworkUtils reports a network. It returns true once
     * those checks pass, even if the stored path is empty or the deletion is still running. If the
     * file is already gone, the item is marked uncached and READY at once. Otherwise
     * FileDeleteTask deletes it, and DeleteCallback is given the URI and path.
     */
    public boolean deleteCache(String fromUri) {
        boolean rv = false;
        if(cache != null && fromUri!=null && fromUri.length()>0 && NetworkUtils.isAvailable() && cache.isCached(fromUri)) {
            rv = true;
            String filePath = cache.getPath(fromUri);
            if(filePath!=null && filePath.length()>0) {
                File file = new File(filePath);
                if(file.exists()) {
                    FileDeleteTask task =
                            new FileDeleteTask(new DeleteCallback(this, fromUri, filePath));
                    task.execute(filePath);
                }
                else {
                    cache.setCached(fromUri, false);
                    cache.setStatus(fromUri, AudioStatus.READY);
                }
            }
        }
        return rv;
    }

    /**
     * Turns FileDownloader broadcasts into store updates and app broadcasts. URIs missing from the
     * current store are ignored, for example items that belong to a cache that has since been
     * switched out.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        private final AudioCacheService service;
        public FileDownloaderReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanvilia.fatihseferagic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.TO_PATH");
                    service.cache.setStatus(fromUri, AudioStatus.DOWNLOADING);
                    service.broadcastDownloading(fromUri, toPath);
                }
            }
            if("com.lanvilia.fatihseferagic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.TO_PATH");
                    // The item is marked cached before its status becomes DOWNLOADED, so any
                    // listener reacting to the status already sees it as cached.
                    service.cache.setCached(fromUri, true);
                    service.cache.setStatus(fromUri, AudioStatus.DOWNLOADED);

                    // The autoplay value comes back from the downloader as download() sent it,
                    // with false as the default.
                    boolean autoplay = intent.getBooleanExtra("com.lanvilia.fatihseferagic.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(fromUri, toPath, autoplay);
                }
            }
            else if("com.lanvilia.fatihseferagic.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                    service.cache.setStatus(fromUri, AudioStatus.CANCELLED);
                }
            }
            else if("com.lanvilia.fatihseferagic.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                    // Listeners get the downloader's message when it is non-empty. Otherwise they
                    // get the generic error, whose FILE extra is empty.
                    service.cache.setStatus(fromUri, AudioStatus.ERROR);
                    String error = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.ERROR_MESSAGE");
                    if(error!=null && error.length()>0)
                        service.broadcastErrorMessage(fromUri, error);
                    else
                        service.broadcastError();
                }
            }
        }
    }

    /**
     * Matches saver replies by file name against savingFileName and ignores stale ones. SAVED,
     * CANCELLED and ERROR each clear the saving state and then start any pending load, so a cache
     * switch goes ahead even when the save fails.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        private final AudioCacheService service;
        public AudioCacheSaverReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.lanvilia.fatihseferagic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.FILENAME");
                if (filename != null && filename.equals(service.savingFileName)) {
                    service.broadcastSaved(filename);
                    service.saving = false;
                    service.savingFileName = "";
                    if(service.pendingFileName!=null && service.pendingFileName.length()>0) {
                        service.loadCache(service.pendingFileName);
                        service.pendingFileName = "";
                    }
                }
            } else if ("com.lanvilia.fatihseferagic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.FILENAME");

                if (filename != null && filename.equals(service.savingFileName)) {
                    service.broadcastCancelled(filename);
                    service.saving = false;
                    service.savingFileName = "";
                    if(service.pendingFileName!=null && service.pendingFileName.length()>0) {
                        service.loadCache(service.pendingFileName);
                        service.pendingFileName = "";
                    }
                }
            } else if ("com.lanvilia.fatihseferagic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.FILENAME");
                if (filename != null && filename.equals(service.savingFileName)) {
                    service.broadcastError();
                    service.saving = false;
                    service.savingFileName = "";
                    if(service.pendingFileName!=null && service.pendingFileName.length()>0) {
                        service.loadCache(service.pendingFileName);
                        service.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Matches loader replies by file name against loadingFileName. Only LOADED replaces the store
     * and loadedFileName. CANCELLED and ERROR keep the current cache and only clear the loading
     * state.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        private final AudioCacheService service;
        public AudioCacheLoaderReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.lanvilia.fatihseferagic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.FILENAME");
                if (filename != null && filename.equals(service.loadingFileName)) {
                    service.loadedFileName = filename;
                    // The whole store is replaced by the map carried in the reply. Entries added
                    // since the request are not merged into it.
                    service.cache = (AudioCacheMap) intent.getParcelableExtra("com.lanvilia.fatihseferagic.extra.AUDIO_CACHE");
                    if(filename.equals(service.pendingFileName))
                        service.pendingFileName = "";
                    service.cache.setListener(new ServiceCacheListener(service));
                    service.broadcastLoaded(filename);
                    service.loading = false;
                    service.loadingFileName = "";
                }
            } else if ("com.lanvilia.fatihseferagic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.FILENAME");
                if (filename != null && filename.equals(service.loadingFileName)) {
                    service.broadcastCancelled(filename);
                    service.loading = false;
                    service.loadingFileName = "";
                }
            } else if ("com.lanvilia.fatihseferagic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.FILENAME");
                if (filename != null && filename.equals(service.loadingFileName)) {
                    service.broadcastError();
                    service.loading = false;
                    service.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Returning true makes Android call onRebind, instead of onBind, when clients bind again after
     * all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM do nothing here. Requests for save,
     * load, download and delete go to the methods above. START_NOT_STICKY means Android does not
     * recreate the service on its own if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("com.lanvilia.fatihseferagic.AudioCache.action.START")) {
        }
        else if(action.equals("com.lanvilia.fatihseferagic.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // Without a file name, save and load both use the same default cache file.
                filename = "com.lanvilia.fatihseferagic_cache.dat";
            }
            saveCache(filename);
        } else if(action.equals("com.lanvilia.fatihseferagic.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "com.lanvilia.fatihseferagic_cache.dat";
            loadCache(filename);
        } else if(action.equals("com.lanvilia.fatihseferagic.AudioCache.action.SET_ITEM")) {
        } else if(action.equals("com.lanvilia.fatihseferagic.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lanvilia.fatihseferagic.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lanvilia.fatihseferagic.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoplay);
        } else if(action.equals("com.lanvilia.fatihseferagic.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.lanvilia.fatihseferagic.extra.FROM_URI");
            deleteCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * SAVED and LOADED carry only the file name. Listeners read the data through the store
     * methods.
     */
    void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lanvilia.fatihseferagic.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lanvilia.fatihseferagic.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }

    void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lanvilia.fatihseferagic.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lanvilia.fatihseferagic.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Saver and loader both report cancellation through this one action, so listeners can tell
     * them apart only by file name.
     */
    void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lanvilia.fatihseferagic.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lanvilia.fatihseferagic.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }

}
