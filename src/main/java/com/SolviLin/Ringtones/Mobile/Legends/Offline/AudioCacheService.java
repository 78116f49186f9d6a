/*
 * Keeps a map from remote audio URIs to cache entries and hands downloads, saves and loads of that
 * map to other services through intents. Work goes out through startService calls to
 * FileDownloader, AudioCacheSaver and AudioCacheLoader. Their results come back as broadcasts to
 * the three inner receivers, which update the map and send them on under AudioCache actions. Each
 * status change in the map goes through a listener that broadcasts STATUS_CHANGE and then calls
 * any listener a client has set. One save and one load are tracked at a time by file name, and
 * switching to another cache file saves the current map before the new one is loaded.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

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
 * Implements CacheSession by passing each call to the held map, so a bound client can use the
 * service itself as the session. Once onDestroy has set the map to null, the delegating methods
 * return empty values or do nothing.
 */
public class AudioCacheService extends Service implements CacheSession {
    /**
     * The three receiver fields are null while unregistered; onCreate registers only null ones and
     * onDestroy unregisters only non-null ones, so neither happens twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file the current map came from. It stays "" until a LOADED reply matching
     * pendingLoadName arrives; requestCache and onDestroy save under it, and startSave ignores "".
     */
    private String loadedName = "";
    /**
     * Name of the load in flight, "" after onCreate or after any matching reply. A second
     * startLoad with the same name is dropped, and loader replies naming another file are ignored.
     */
    private String pendingLoadName;
    /**
     * Set true when a load starts and false on a matching loader reply or in onCreate and
     * onDestroy.
     */
    private boolean loading;
    /**
     * Name of the save in flight, kept by the same rules as pendingLoadName but for saver replies
     * and startSave.
     */
    private String pendingSaveName;
    private boolean saving;
    /**
     * File that requestCache wants loaded once the current map has been saved; "" when nothing is
     * waiting.
     */
    private String queuedLoadName = "";
    /**
     * Optional client listener, called after broadcastStatus for each status change; may be null.
     */
    private CacheListener listener;
    private final Handler handler;
    /**
     * Starts as a new map, is replaced as a whole by each loaded map, and becomes null in
     * onDestroy, which is why every delegate checks it first.
     */
    private CacheSession cache = new AudioCacheMap();

    public AudioCacheService() {
        handler = new Handler();
    }

    /**
     * From Android 13 (API 33) the receiver is registered with RECEIVER_NOT_EXPORTED, so
     * broadcasts from other apps are not delivered to it. Older releases lack that constant and
     * use the two-argument form.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Puts the whole map into the intent as a parcelable, along with the target name, and starts
     * AudioCacheSaver. A null or empty name, a null map, or the name of the save already pending
     * does nothing. pendingSaveName is what AudioCacheSaverReceiver later matches the reply
     * against.
     */
    private void startSave(String filename) {
        if (filename != null && filename.length() > 0 && (cache != null && !filename.equals(pendingSaveName))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast holds because every value this service assigns to cache is an AudioCacheMap
            // or null, and null is excluded above.
            intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
            intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FILENAME", filename);
            saving = true;
            pendingSaveName = filename;
            startService(intent);
        }
    }

    /**
     * Each CacheSession method here follows the same pattern: pass to the map while one is held,
     * otherwise return an empty value (here CacheItem.empty()).
     */
    @Override
    public final CacheItem getItem(String fromPath) {
        if (this.cache != null)
            return this.cache.getItem(fromPath);
        return CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        if (this.cache != null)
            return this.cache.getCacheDirectory();
        return "";
    }

    @Override
    public final void setListener(CacheListener cacheListener) {
        listener = cacheListener;
    }

    /**
     * The setters do nothing once the map is null, so late callbacks after onDestroy change
     * nothing.
     */
    @Override
    public final void setProgress(String fromPath, int progressPercent) {
        if (cache != null)
            cache.setProgress(fromPath, progressPercent);
    }

    @Override
    public final void setProgressStatus(String fromPath, int progressPercent, CacheItem.CacheState state) {
        if (cache != null)
            cache.setProgressStatus(fromPath, progressPercent, state);
    }

    @Override
    public final void setStatus(String fromPath, CacheItem.CacheState state) {
        if (cache != null)
            cache.setStatus(fromPath, state);
    }

    @Override
    public final void setPath(String fromPath, String toPath) {
        if (cache != null)
            cache.setPath(fromPath, toPath);
    }

    @Override
    public final void setFlag(String fromPath, boolean isSet) {
        if (cache != null)
            cache.setFlag(fromPath, isSet);
    }

    /**
     * Returns true when the file is already present or a download was started, and false for a
     * null map, an empty path or no network. For example, with overwrite false and a cached entry
     * whose file exists, the entry becomes READY, ALREADY_IN_CACHE is broadcast and no download
     * runs. With overwrite true, the shortcut is skipped and the file is downloaded again.
     */
    public final boolean download(String fromPath, boolean overwrite, boolean autoplay) {
        boolean result = false;
        if (cache != null && (fromPath != null && fromPath.length() > 0)) {
            if (!overwrite && cache.isCached(fromPath)) {
                final String path = cache.getPath(fromPath);
                // A cached entry whose file is missing from disk falls through and is downloaded
                // again rather than reported as present.
                if (new File(path).exists()) {
                    cache.setStatus(fromPath, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FROM_URI", fromPath);
                    intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.TO_PATH", path);
                    intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }

            // Without a network the status is left unchanged and false is returned.
            if (NetworkState.isAvailable()) {
                // QUEUED is set before the downloader starts; FileDownloaderReceiver moves it to
                // DOWNLOADING, DOWNLOADED, CANCELLED or ERROR as replies arrive.
                cache.setStatus(fromPath, CacheItem.CacheState.QUEUED);
                // Makes sure the cache directory exists; mkdirs returns false for an existing
                // directory, and that result is ignored.
                new File(cache.getCacheDirectory()).mkdirs();
                String tempPath = cache.getTempPath(fromPath);
                // The entry is pointed at the temp path, and TO_PATH below reads the path back
                // through getPath.
                cache.setPath(fromPath, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FROM_URI", fromPath);
                intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.TO_PATH", cache.getPath(fromPath));
                intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.AUTOPLAY", autoplay);
                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // whether the already-cached shortcut above is taken.
                intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(intent);
                // True here means only that the download was started; its outcome arrives later
                // through FileDownloaderReceiver.
                result = true;
            }
        }
        return result;
    }

    /**
     * Sends a bare ERROR with an empty FILE and no ERROR_MESSAGE, for failures that carry no
     * detail.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The state travels as its enum name(), so a receiver can turn it back into a value with
     * CacheItem.CacheState.valueOf.
     */
    final void broadcastStatus(String file, CacheItem.CacheState cacheState) {
        Intent intent = new Intent();
        intent.setAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.STATUS", cacheState.name());
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FILE", file);
        sendBroadcast(intent);
    }

    @Override
    public final boolean hasItem(String fromPath) {
        if (cache != null)
            return cache.hasItem(fromPath);
        return false;
    }

    @Override
    public final boolean isCached(String fromPath) {
        if (cache != null)
            return cache.isCached(fromPath);
        return false;
    }

    @Override
    public final CacheItem.CacheState getStatus(String fromPath) {
        if (cache != null)
            return cache.getStatus(fromPath);
        return CacheItem.CacheState.NONE;
    }

    @Override
    public final String getPath(String fromPath) {
        if (cache != null)
            return cache.getPath(fromPath);
        return "";
    }

    @Override
    public final String getUrl(String toPath) {
        if (cache != null)
            return cache.getUrl(toPath);
        return "";
    }

    @Override
    public final String getTempPath(String fromPath) {
        if (cache != null)
            return cache.getTempPath(fromPath);
        return "";
    }

    /**
     * Starts AudioCacheLoader for the named file. A null or empty name, a null map, or the name
     * already pending does nothing. When the name matches queuedLoadName, that entry is cleared
     * here, so a later save reply does not start the same load a second time.
     */
    final void startLoad(String filename) {
        if (filename != null) {
            if (filename.length() > 0 && (cache != null && !filename.equals(pendingLoadName))) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FILENAME", filename);
                loading = true;
                pendingLoadName = filename;
                startService(intent);
                if (filename.equals(queuedLoadName))
                    queuedLoadName = "";
            }
        }
    }

    /**
     * Switches the service to another cache file. If nothing is loaded, the file is loaded at
     * once. If the same file is loaded, the queue is cleared and nothing starts. Otherwise the
     * current map is saved first. For example, with loadedName "a.dat", a request for "b.dat" sets
     * queuedLoadName to "b.dat" and saves "a.dat"; the saver reply for "a.dat" then starts the
     * load of "b.dat".
     */
    public final void requestCache(String filename) {
        if (filename.length() > 0) {
            if (loadedName != null && loadedName.length() != 0) {
                if (!filename.equals(loadedName)) {
                    queuedLoadName = filename;
                    startSave(loadedName);
                } else
                    queuedLoadName = "";
            } else
                startLoad(filename);
        }
    }

    /**
     * Sends CANCEL to FileDownloader only for an entry in DOWNLOADING; QUEUED and all other states
     * are left alone. The CANCELLED status is set later by FileDownloaderReceiver when the
     * downloader reports back.
     */
    public final void cancelDownload(String fromPath) {
        if (cache != null && (fromPath != null && fromPath.length() > 0)) {
            CacheItem.CacheState status = cache.getStatus(fromPath);
            if (status != CacheItem.CacheState.QUEUED) {
                if (status == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.SolviLin.Ringtones.Mobile.Legends.Offline.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FROM_URI", fromPath);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns false when there is no map, no path, no network, or no cached entry, and true
     * otherwise. True comes back before the asynchronous delete finishes, so a failed delete shows
     * up only as an ERROR broadcast. An empty stored path also returns true with nothing changed.
     */
    public final boolean deleteFile(String fromPath) {
        boolean result = true;
        if (this.cache != null && (fromPath != null && fromPath.length() > 0) && NetworkState.isAvailable()
                && cache.isCached(fromPath)) {
            final String file = cache.getPath(fromPath);
            if (file != null && file.length() > 0) {
                if (new File(file).exists()) {
                    // FileDeleteTask reports through onDeleteFinished whether the file was
                    // removed; the callback uses the service's own setters rather than the map
                    // field.
                    FileDeleteTask task = new FileDeleteTask(new DeleteCallback() {
                        @Override
                        public final void onDeleteFinished(boolean success) {
                            if (success) {
                                // After a successful delete, the entry stays in the map with its
                                // flag cleared and status READY. Only the file is removed. The
                                // service's own setters skip a map that onDestroy has cleared.
                                setFlag(fromPath, false);
                                setStatus(fromPath, CacheItem.CacheState.READY);
                                Intent intent = new Intent();
                                intent.setAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.broadcast.DELETED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FROM_URI", fromPath);
                                intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.TO_PATH", file);
                                sendBroadcast(intent);
                            } else {
                                // The error text comes from the unable_to_delete_file string
                                // resource with the local path filled in, while FILE carries the
                                // remote URI.
                                String message = getString(R.string.unable_to_delete_file, file);
                                Intent intent = new Intent();
                                intent.setAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.broadcast.ERROR");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.ERROR_MESSAGE",
                                        message);
                                intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FILE", fromPath);
                                sendBroadcast(intent);
                            }
                        }
                    });
                    task.execute(file);
                } else {
                    // When the file is already gone, the entry is reset at once with no task and
                    // no DELETED broadcast.
                    cache.setFlag(fromPath, false);
                    cache.setStatus(fromPath, CacheItem.CacheState.READY);
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * The same CANCELLED action is sent for both cancelled saves and cancelled loads, with only
     * the file name in the extra.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a ServiceBinder around this instance and call its public methods, such
        // as download and requestCache, directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // EMPTY is compared by identity, so only that shared instance or null is replaced with a
        // new map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // This listener is how map status changes become STATUS_CHANGE broadcasts and client
        // callbacks; a loaded map gets the same listener in AudioCacheLoaderReceiver.
        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String key, CacheItem.CacheState value) {
                broadcastStatus(key, value);
                if (listener != null)
                    listener.onStatusChanged(key, value);
            }
        });

        if (downloaderReceiver == null) {
            IntentFilter downloaderReceiverFilter = new IntentFilter();
            downloaderReceiverFilter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.FileDownloader.broadcast.DOWNLOADED");
            downloaderReceiverFilter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.FileDownloader.broadcast.DOWNLOADING");
            downloaderReceiverFilter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.FileDownloader.broadcast.CANCELLED");
            downloaderReceiverFilter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.FileDownloader.broadcast.ERROR");
            downloaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                AudioCacheService.this.registerLocalReceiver(downloaderReceiver, downloaderReceiverFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverReceiverFilter = new IntentFilter();
            saverReceiverFilter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCacheSaver.broadcast.SAVED");
            saverReceiverFilter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCacheSaver.broadcast.CANCELLED");
            saverReceiverFilter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCacheSaver.broadcast.ERROR");
            saverReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                AudioCacheService.this.registerLocalReceiver(saverReceiver, saverReceiverFilter);
                // Save state is reset together with registering the receiver, so a new service
                // instance starts with no save pending.
                saving = false;
                pendingSaveName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderReceiverFilter = new IntentFilter();
            loaderReceiverFilter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCacheLoader.broadcast.LOADED");
            loaderReceiverFilter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCacheLoader.broadcast.CANCELLED");
            loaderReceiverFilter.addAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCacheLoader.broadcast.ERROR");
            loaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                AudioCacheService.this.registerLocalReceiver(loaderReceiver, loaderReceiverFilter);
                // Load state is reset together with registering its receiver for the same reason.
                loading = false;
                pendingLoadName = "";
            }
        }
    }

    /**
     * The order matters. The pending names are reset to "" before startSave, so the save of
     * loadedName is not dropped as a duplicate. The save runs while cache is still set, because
     * startSave does nothing with a null map. If nothing was ever loaded, loadedName is "" and no
     * save happens. The saver's reply is not received here, because its receiver has already been
     * removed.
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
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            pendingLoadName = "";
        }

        startSave(loadedName);
        if (cache != null)
            cache.setListener(null);
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action maps to one of the public or internal methods above; unknown actions do
        // nothing.
        String action = intent.getAction();
        if (action.equals("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.action.START")) {
            // Starting the service is all this action does
        } else if (action.equals("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FILENAME");
            // With no name given, save and load fall back to the same default cache file, so a
            // save and a later load without names use one file.
            if (filename == null || filename.length() == 0)
                filename = "com.SolviLin.Ringtones.Mobile.Legends.Offline_cache.dat";
            startSave(filename);
        } else if (action.equals("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "com.SolviLin.Ringtones.Mobile.Legends.Offline_cache.dat";
            startLoad(filename);
        } else if (action.equals("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.action.SET_ITEM")) {
            // Not handled here
        } else if (action.equals("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.action.DOWNLOAD")) {
            String fromPath = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.AUTOPLAY", false);
            // The return value of download is dropped here; callers who start the service learn
            // the outcome only from broadcasts.
            download(fromPath, overwrite, autoplay);
        } else if (action.equals("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.action.DELETE")) {
            String fromPath = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FROM_URI");
            deleteFile(fromPath);
        }
        // If the process is killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind when new clients bind after all have
        // unbound.
        return true;
    }
    /**
     * Turns FileDownloader broadcasts into map updates and AudioCache broadcasts. Every branch
     * drops URIs that the current map has no entry for, such as a download started under a map
     * that a later load has replaced.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Downloading
            if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String remotePath = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FROM_URI");
                if (remotePath != null && remotePath.length() > 0 && cache.hasItem(remotePath)) {
                    String localPath = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.TO_PATH");
                    // Setting DOWNLOADING fires STATUS_CHANGE through the map listener; the
                    // DOWNLOADING broadcast that follows adds the local path.
                    cache.setStatus(remotePath, CacheItem.CacheState.DOWNLOADING);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FROM_URI", remotePath);
                    broadcast.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.TO_PATH", localPath);
                    sendBroadcast(broadcast);
                }
            }

            // Download finished
            if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String remotePath = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FROM_URI");
                if (remotePath != null && remotePath.length() > 0 && cache.hasItem(remotePath)) {
                    String localPath = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.TO_PATH");
                    // The flag set here is the one deleteFile clears after removing the file.
                    cache.setFlag(remotePath, true);
                    cache.setStatus(remotePath, CacheItem.CacheState.DOWNLOADED);
                    // Autoplay goes from the original download request through FileDownloader and
                    // back, so the DOWNLOADED broadcast can carry it to whoever plays the file.
                    boolean autoplay = intent.getBooleanExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.AUTOPLAY", false);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FROM_URI", remotePath);
                    broadcast.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.TO_PATH", localPath);
                    broadcast.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcast);
                }
            } else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String remotePath = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FROM_URI");

                if (remotePath != null && remotePath.length() > 0 && cache.hasItem(remotePath)) {
                    // A cancel only changes the status, so the STATUS_CHANGE broadcast is the only
                    // notice sent.
                    cache.setStatus(remotePath, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String remotePath = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FROM_URI");
                // Error
                if (remotePath != null && remotePath.length() > 0 && cache.hasItem(remotePath)) {
                    // The status becomes ERROR before either error broadcast goes out.
                    cache.setStatus(remotePath, CacheItem.CacheState.ERROR);
                    String error = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.ERROR_MESSAGE");
                    // A non-empty message goes out in ERROR_MESSAGE, with the uri in FILE. Without
                    // one, broadcastError sends an empty FILE.
                    if (error == null || error.length() <= 0)
                        broadcastError();
                    else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.ERROR_MESSAGE", error);
                        broadcast.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FILE", remotePath);
                        sendBroadcast(broadcast);
                    }
                }
            }
        }
    }

    /**
     * All three saver outcomes clear the pending save and then start any queued load. A cancelled
     * or failed save therefore still switches files. For example, an ERROR for "a.dat" with
     * "b.dat" queued broadcasts an error, then loads "b.dat", whose map replaces the one in
     * memory. Replies naming another file than pendingSaveName are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    saving = false;
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoad(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else {
                if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FILENAME");
                    if (filename != null && filename.equals(pendingSaveName)) {
                        broadcastCancelled(filename);
                        saving = false;
                        pendingSaveName = "";
                        if (queuedLoadName != null && queuedLoadName.length() > 0) {
                            startLoad(queuedLoadName);
                            queuedLoadName = "";
                        }
                    }
                } else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    String filename = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FILENAME");
                    if (filename != null && filename.equals(pendingSaveName)) {
                        broadcastError();
                        saving = false;
                        pendingSaveName = "";
                        if (queuedLoadName != null && queuedLoadName.length() > 0) {
                            startLoad(queuedLoadName);
                            queuedLoadName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Only LOADED changes the map and loadedName; CANCELLED and ERROR clear the pending load and
     * leave the current map and loadedName as they were. Replies naming another file than
     * pendingLoadName are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FILENAME");
                if (filename != null && filename.equals(pendingLoadName)) {
                    loadedName = filename;
                    // The whole previous map object, listener included, is replaced by the one
                    // carried in the broadcast as a parcelable.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.AUDIO_CACHE");
                    if (filename.equals(queuedLoadName))
                        queuedLoadName = "";
                    // Gives the loaded map the same forwarding listener that onCreate installs, so
                    // its status changes also reach broadcastStatus and the client listener.
                    cache.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(String key, CacheItem.CacheState value) {
                            broadcastStatus(key, value);
                            if (listener != null)
                                listener.onStatusChanged(key, value);
                        }
                    });
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    loading = false;
                    pendingLoadName = "";
                }
            } else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FILENAME");
                if (filename != null && filename.equals(pendingLoadName)) {
                    broadcastCancelled(filename);
                    loading = false;
                    pendingLoadName = "";
                }
            } else if ("com.SolviLin.Ringtones.Mobile.Legends.Offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.SolviLin.Ringtones.Mobile.Legends.Offline.extra.FILENAME");
                if (filename != null && filename.equals(pendingLoadName)) {
                    broadcastError();
                    loading = false;
                    pendingLoadName = "";
                }
            }
        }
    }
}
