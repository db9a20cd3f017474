/*
 * Keeps a cache that maps remote audio URIs to local files. The cache is grouped into named cache
 * files, and one of them at a time is the active map in `cache`. Start intents and bound clients
 * ask for downloads, deletes, loads and saves. Each of these is handed to a separate service:
 * FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater. The results come back as
 * local broadcasts to the four inner receivers registered in onCreate, which update the active map
 * and broadcast AudioCache events of their own. Maps are also published by file name in the static
 * cacheMap. Status changes stamp lastChangeTime, a finished save stamps lastSaveTime, and
 * comparing the two decides whether a save is due. Downloads in progress keep the service in the
 * foreground through a counter that every end event decrements.
 */
package com.welleBex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a LocalBinder over this instance and call the public methods directly; started
 * clients send the actions handled in onStartCommand. Several methods assume onCreate has run,
 * because broadcastManager and notificationManager are set only there.
 */
public class AudioCacheService extends Service implements ServiceTask {
    /**
     * Static, so entries outlive any single service instance and can be reached by name from other
     * components through getCache. It is null until the first putCache creates it, and getCache
     * returns null before that.
     */
    private static Map<String, AudioCacheMap> cacheMap;
    /**
     * Name of the file whose load is in flight, or "" when none is. loadCache ignores a second
     * request for the same name, and the loader receiver reports results only for this name before
     * clearing it.
     */
    private String loadingFileName;
    /**
     * Name of the file whose save is in flight, or "" when none is. startSave drops another save
     * of the same name until the saver's SAVED, CANCELLED or ERROR broadcast clears it.
     */
    private String savingFileName;
    /**
     * The active map. The constructor creates it; switchCache and the merge-and-delete branch
     * replace it; onDestroy sets it to null, after which the accessors return their empty
     * defaults.
     */
    private AudioCacheMap cache;
    /**
     * Set on every status change and after every load result. hasUnsavedChanges compares it with
     * lastSaveTime. Both fields start at 0, so nothing counts as unsaved until the first change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs whose download has started and has not yet reported an end. Each removal that empties
     * the set resets the field to null, so null and empty mean the same thing.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of foreground notifications shown for starting downloads. End events decrement it,
     * and it is clamped at 0. When it reaches 0, the service saves if needed and leaves the
     * foreground.
     */
    private int activeDownloads;
    LocalBroadcastManager broadcastManager;
    /**
     * Optional extra listener. statusListener forwards each status change to it when it is not
     * null.
     */
    private ServiceTask.StatusListener listener;
    private String currentFileName = "";
    /**
     * A file name waiting to be loaded. Once the running save ends, with any outcome, the saver
     * receiver loads it and clears it. loadCache and a plain LOADED result also clear it when they
     * concern that name.
     */
    private String queuedFileName = "";

    /**
     * Given to every AudioCacheMap this service creates or adopts. It turns the result of a delete
     * performed by the map into a DELETED broadcast, or an ERROR broadcast with a formatted
     * message when the delete failed.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String fromUri, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(fromUri, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }

        }
    };
    /**
     * Attached to the active map. Stamping lastChangeTime here is what makes saveIfChanged and
     * ONLY_IF_CHANGED saves write the map after any status change. Each change is also broadcast
     * as STATUS_CHANGE and forwarded to the optional listener.
     */
    private ServiceTask.StatusListener statusListener = new ServiceTask.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(uri, status);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(uri, status);
            }

        }
    };

    /**
     * The map exists from construction, so binder calls have a map to work on. deleteCallback is
     * already set here, because field initializers run before the constructor body.
     */
    public AudioCacheService() {
        this.cache = new AudioCacheMap(1024, this.deleteCallback);
    }

    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The channel id "audio_cache" must match
        // the one used in getNotificationBuilder. The channel uses low importance, is hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map, or the shared EMPTY map, with a fresh one, so listeners are
        // never attached to the shared instance.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(1024, this.deleteCallback);
        }

        // Without this, changes to the map constructed in the constructor would not stamp
        // lastChangeTime or be broadcast.
        this.cache.statusListener = this.statusListener;
        IntentFilter intentFilter;
        // Each receiver is registered only while its field is null, and onDestroy sets the field
        // back to null after unregistering. Because of this, a receiver is never registered twice
        // for one instance.
        if (this.downloaderReceiver == null) {
            intentFilter = new IntentFilter("com.welleBex.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.welleBex.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.welleBex.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.welleBex.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.welleBex.FileDownloader.broadcast.ERROR");
            // An intent filter matches an intent only if it lists every category the intent
            // carries. The sending components are expected to add CATEGORY_DEFAULT, as this
            // service does for its own broadcasts.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }

        if (this.saverReceiver == null) {
            intentFilter = new IntentFilter("com.welleBex.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.welleBex.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.welleBex.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // An empty name means no save is in flight, so the first startSave for any name
                // can proceed.
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            intentFilter = new IntentFilter("com.welleBex.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.welleBex.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.welleBex.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.welleBex.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                // An empty name means no load is in flight, so the first loadCache for any name
                // can proceed.
                this.loadingFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            intentFilter = new IntentFilter("com.welleBex.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.welleBex.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.welleBex.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }

    }

    /**
     * Dispatches on the action string, so the intent and its action must be non-null. START does
     * nothing beyond starting the service. SAVE_CACHE and LOAD_CACHE fall back to currentFileName
     * when the FILENAME extra is missing or empty. DOWNLOAD and DELETE read FROM_URI and pass it
     * to downloadFile or deleteFromCache.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.welleBex.AudioCache.action.START")) {
            ;
        } else if (action.equals("com.welleBex.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.welleBex.extra.FILENAME");
            // Example: with no FILENAME extra and currentFileName "songs", the save goes to
            // "songs". If both are empty, filename stays empty and startSave does nothing.
            if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                filename = this.currentFileName;
            }

            // ONLY_IF_CHANGED skips the save when nothing has changed since the last successful
            // save. For example, lastChangeTime 500 and lastSaveTime 800 means no save. Without
            // the extra, the save always runs.
            if (!intent.getBooleanExtra("com.welleBex.extra.ONLY_IF_CHANGED", false) || this.hasUnsavedChanges()) {
                this.saveCache(filename);
            }
        } else if (action.equals("com.welleBex.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.welleBex.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                filename = this.currentFileName;
            }

            this.loadCache(filename);
        } else if (!action.equals("com.welleBex.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.welleBex.AudioCache.action.DOWNLOAD")) {
                // AUTOPLAY_INTENT arrives as a Parcelable. downloadFile forwards it to the
                // downloader only when it is present.
                this.downloadFile(intent.getStringExtra("com.welleBex.extra.FROM_URI"), intent.getBooleanExtra("com.welleBex.extra.OVERWRITE", false), intent.getBooleanExtra("com.welleBex.extra.AUTOPLAY", false), intent.getParcelableExtra("com.welleBex.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.welleBex.AudioCache.action.DELETE")) {
                this.deleteFromCache(intent.getStringExtra("com.welleBex.extra.FROM_URI"));
            }
        }

        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Every call raises the counter and re-enters the foreground under the same notification id.
     * Later progress updates notify under that id and so replace this notification's content.
     */
    private void showForegroundNotification(Notification notification) {
        ++this.activeDownloads;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves to currentFileName only when a change is newer than the last save. The
     * end-of-downloads path and onDestroy use it.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            this.startSave(this.currentFileName, this.cache);
        }

    }

    private void saveCache(String fileName) {
        this.startSave(fileName, this.cache);
    }

    /**
     * Requires a non-empty name and a non-null map, and refuses a name already being saved. The
     * map is published under the name before the saver starts, since the intent carries only the
     * name. startForegroundService lets the saver start from the background on API 26 and later.
     */
    private void startSave(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(fileName, cacheMap);
            intent.putExtra("com.welleBex.extra.FILENAME", fileName);
            // Set right before starting the saver, so a second request for the same name is
            // dropped until the saver reports back.
            this.savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }

    }

    /**
     * Ignores empty names and the name already loading. The loader is started as an ordinary
     * service. Its LOADED, FILE_NOT_FOUND, CANCELLED or ERROR broadcast arrives at
     * AudioCacheLoaderReceiver.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(this.loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.welleBex.extra.FILENAME", fileName);
                this.loadingFileName = fileName;
                this.startService(intent);
                // Loading the queued name now means the saver receiver must not load it again
                // later.
                if (fileName.equals(this.queuedFileName)) {
                    this.queuedFileName = "";
                }
            }

        }
    }

    /**
     * Publishes a map under a file name, or removes the entry when cache is null. Empty or null
     * names are ignored. The ConcurrentHashMap is created on first use.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMap == null) {
                cacheMap = new ConcurrentHashMap<>();
            }

            if (cacheMap != null) {
                if (cache != null) {
                    cacheMap.put(fileName, cache);
                } else {
                    cacheMap.remove(fileName);
                }
            }

        }
    }

    /**
     * Returns null for a null or empty name, before any map has been published, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        return fileName == null || fileName.length() <= 0 || cacheMap == null ? null : cacheMap.get(fileName);
    }

    /**
     * Expects a non-null name. It returns early for an empty name, for a name already marked not
     * found, and for the current file. Otherwise it asks the loader to read the file with
     * MERGE_AND_DELETE set. The LOADED branch of AudioCacheLoaderReceiver then merges the active
     * map into the loaded one and deletes the source file.
     */
    public final void mergeAndDeleteCache(String fileName) {
        if (fileName.length() > 0) {
            if (!isMarkedNotFound(this, fileName)) {
                if (!fileName.equals(currentFileName)) {
                    Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                    serviceIntent.putExtra("com.welleBex.extra.FILENAME", fileName);
                    serviceIntent.putExtra("com.welleBex.extra.MERGE_AND_DELETE", true);
                    this.startService(serviceIntent);
                }
            }
        }
    }

    /**
     * Publishes the active map under the current name and then saves it, before selectCache
     * switches away from it.
     */
    private void saveCurrentCache() {
        putCache(this.currentFileName, this.cache);
        this.saveCache(this.currentFileName);
    }

    /**
     * An unknown name gets a fresh map, published under that name at once, and a load is started
     * for it. A known map (possibly built by the loader) has the listeners re-attached. With mergeInUse
     * set, the entries of the map in use are merged into the new or known map. The current file
     * name changes in both cases.
     */
    private void switchCache(String fileName, boolean mergeInUse) {
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null) {
            AudioCacheMap inUse = this.cache;
            this.cache = new AudioCacheMap(1024, this.deleteCallback);
            if (mergeInUse && inUse != null) {
                this.cache.mergeFrom(inUse);
            }
            this.cache.statusListener = this.statusListener;
            putCache(fileName, this.cache);
            this.loadCache(fileName);
        } else {
            newCache.deleteCallback = this.deleteCallback;
            newCache.statusListener = this.statusListener;
            // Skips the merge when the map is already the active one, so a map is never merged
            // into itself.
            if (mergeInUse && this.cache != null && newCache != this.cache) {
                newCache.mergeFrom(this.cache);
            }

            this.cache = newCache;
        }

        // Set after the switch, so a later LOADED broadcast for this name takes the plain-load
        // branch in AudioCacheLoaderReceiver.
        this.currentFileName = fileName;
    }

    /**
     * Expects a non-null name; an empty one is ignored, and reselecting the current name does
     * nothing. With no current name yet, the switch merges in whatever was put in the active map
     * before any file was chosen. Otherwise the current map is saved first and the switch does not
     * merge. Example: current "a", select "b" saves "a", then loads or adopts "b".
     */
    public final void selectCache(String fileName) {
        if (fileName.length() > 0) {
            if (this.cache != null) {
                if (fileName.equals(this.currentFileName)) {
                    return;
                }

                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    this.switchCache(fileName, true);
                    return;
                }

                // Saving before switching keeps the outgoing file's entries, because switchCache
                // replaces `cache` and does not carry them over here.
                this.saveCurrentCache();
            }

            // Also reached when `cache` is null, in which case nothing is saved or merged.
            this.switchCache(fileName, false);
        }
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the last save counts as
     * saved.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    private void addPendingDownload(String fromUri) {
        if (this.pendingDownloads == null) {
            // ArraySet keeps one entry per URI, so adding a URI that is already pending changes
            // nothing.
            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(fromUri);
    }

    final boolean isPendingDownload(String fromUri) {
        return this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri);
    }

    /**
     * Same as downloadFile with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String fromUri) {
        return this.downloadFile(fromUri, false, false, null);
    }

    /**
     * Built once and reused for every download. Each use sets its own content text, and progress
     * updates also set the bar, so all downloads share one notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, when a cached file still exists (after marking
     * it READY and broadcasting ALREADY_IN_CACHE), or when a download was started. It returns
     * false with no map, with an empty URI, or when storage is unavailable.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (this.isPendingDownload(fromUri)) {
            return true;
        } else {
            if (this.cache != null && fromUri != null && fromUri.length() > 0) {
                // The overwrite flag only bypasses this cache-hit check. The OVERWRITE extra sent
                // to the downloader below is false in every case.
                if (!overwrite && this.cache.isCached(fromUri)) {
                    String cachedPath = this.cache.getFilePath(fromUri);
                    // An entry marked cached whose file is gone falls through and is downloaded
                    // again.
                    if ((new File(cachedPath)).exists()) {
                        this.cache.setStatus(fromUri, CacheItem.Status.READY);
                        this.broadcastAlreadyInCache(fromUri, cachedPath);
                        return true;
                    }
                }

                if (CachePrefs.isStorageAvailable()) {
                    // Only a download that starts counts, so every count is matched by its end.
                    Notification note = this.getNotificationBuilder().setContentText("").build();
                    this.showForegroundNotification(note);
                    this.cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                    // The result of mkdirs is not checked. It returns false when the directory
                    // already exists, which is the normal case after the first download.
                    File cacheDir = new File(this.cache.getDirectory());
                    cacheDir.mkdirs();
                    // A fresh target path is recorded in the map before the downloader starts.
                    // Later lookups and the TO_PATH extra both read it back from the map.
                    String toPath = this.cache.newFilePath(fromUri);
                    this.cache.setFilePath(fromUri, toPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.welleBex.extra.FROM_URI", fromUri);
                    intent.putExtra("com.welleBex.extra.TO_PATH", this.cache.getFilePath(fromUri));
                    intent.putExtra("com.welleBex.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.welleBex.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache file that was current when it started.
                    // FileDownloaderReceiver compares this tag with currentFileName to choose
                    // between updating the active map and handing the result to AudioCacheUpdater.
                    intent.putExtra("com.welleBex.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                    intent.putExtra("com.welleBex.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.welleBex.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    intent.putExtra("com.welleBex.extra.OVERWRITE", false);
                    ArrayList<String> badMimeTypes = new ArrayList<>();
                    badMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.welleBex.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                    this.startService(intent);
                    // Marked pending only after the start, so the early return at the top of this
                    // method catches repeat requests for the same URI.
                    this.addPendingDownload(fromUri);
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Acts only on items that are QUEUED or DOWNLOADING. It sends a CANCEL action to
     * FileDownloader and changes nothing locally. Status, pending set and counter are updated when
     * the CANCELLED broadcast comes back.
     */
    public final void cancelDownload(String fromUri) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = this.cache.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.welleBex.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.welleBex.extra.FROM_URI", fromUri);
                intent.putExtra("com.welleBex.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.welleBex.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                this.startService(intent);
            }
        }

    }

    /**
     * Returns false with no map, an empty URI, unavailable storage or an item that is not cached,
     * and true otherwise. When the file exists, it is deleted in the background and the result
     * arrives later as DELETED or ERROR. When the file is already gone, the entry is reset at once
     * with no broadcast. An empty recorded path changes nothing but still returns true.
     */
    public final boolean deleteFromCache(final String fromUri) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            if (!CachePrefs.isStorageAvailable()) {
                return false;
            } else if (!this.cache.isCached(fromUri)) {
                return false;
            } else {
                final String path = this.cache.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    if ((new File(path)).exists()) {
                        DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.Callback() {
                            @Override
                            public final void onComplete(boolean success) {
                                if (success) {
                                    // Only a confirmed delete clears the downloaded flag. A failed
                                    // delete leaves the entry as it was and reports the path in
                                    // the error message.
                                    AudioCacheService.this.cache.setDownloaded(fromUri, false);
                                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.READY);
                                    AudioCacheService.this.broadcastDeleted(fromUri, path);
                                } else {
                                    AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                }

                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        this.cache.setDownloaded(fromUri, false);
                        this.cache.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * These accessors delegate to the active map. After onDestroy, when `cache` is null, they
     * return "", false or CacheItem.empty() instead, and the setters do nothing.
     */
    public final String getCacheDirectory() {
        return this.cache != null ? this.cache.getDirectory() : "";
    }

    public final CacheItem getItem(String fromUri) {
        return this.cache != null ? this.cache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean hasItem(String fromUri) {
        return this.cache != null ? this.cache.contains(fromUri) : false;
    }

    public final boolean isCached(String fromUri) {
        return this.cache != null ? this.cache.isCached(fromUri) : false;
    }

    public final void setFileFlag(String fromUri, boolean contentCached) {
        if (this.cache != null) {
            this.cache.setDownloaded(fromUri, contentCached);
        }

    }

    public final void setFileIndex(String fromUri, int index) {
        if (this.cache != null) {
            this.cache.setIndex(fromUri, index);
        }

    }

    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setStatus(fromUri, status);
        }

    }

    public final void setStatusAt(String fromUri, int index, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setIndexAndStatus(fromUri, index, status);
        }

    }

    public final String getFilePath(String fromUri) {
        return this.cache != null ? this.cache.getFilePath(fromUri) : "";
    }

    public final String getDownloadPath(String fromUri) {
        return this.cache != null ? this.cache.getDownloadPath(fromUri) : "";
    }

    /**
     * Receivers are unregistered first, so no result handler runs during teardown. The final
     * saveIfChanged runs after savingFileName is reset to "", so an earlier save of the same name
     * cannot block it. Its SAVED broadcast is no longer received.
     */
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        this.saveIfChanged();
        // The map can stay reachable through the static cacheMap after this service is gone.
        // Detaching the listeners keeps it from calling back into the destroyed instance.
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteCallback = null;
        }

        this.cache = null;
        super.onDestroy();
    }

    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * A new binder is created for each bind, and each one wraps this same service instance.
     */
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind, instead of onBind, when clients bind again
     * after all have unbound.
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Like the other broadcast helpers, this sends through LocalBroadcastManager, so only
     * receivers in this process get it. CATEGORY_DEFAULT is added so that filters listing that
     * category match.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.welleBex.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welleBex.extra.FROM_URI", fromUri);
        intent.putExtra("com.welleBex.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.welleBex.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welleBex.extra.FROM_URI", fromUri);
        intent.putExtra("com.welleBex.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.welleBex.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welleBex.extra.FROM_URI", fromUri);
        intent.putExtra("com.welleBex.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.welleBex.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welleBex.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.welleBex.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welleBex.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.welleBex.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welleBex.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status goes out as its enum name, so a receiver turns it back with
     * CacheItem.Status.valueOf. The URI travels in the FILE extra, not in FROM_URI.
     */
    private void broadcastStatusChange(String uri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.welleBex.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welleBex.extra.STATUS", status.name());
        intent.putExtra("com.welleBex.extra.FILE", uri);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.welleBex.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welleBex.extra.FROM_URI", fromUri);
        intent.putExtra("com.welleBex.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR with an empty FILE and no ERROR_MESSAGE. Receivers cannot tell from it which
     * file or URI failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.welleBex.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welleBex.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR that names the URI or file in FILE and carries a message.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.welleBex.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welleBex.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.welleBex.extra.FILE", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores a persistent "notfound_" flag for the name in this service's private preferences.
     * apply() writes asynchronously, but isMarkedNotFound sees the value at once through the same
     * preferences object. Empty or null names are not stored.
     */
    private static void markNotFound(Context ctx, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }

    }

    /**
     * Returns false for empty or null names and for names never marked. mergeAndDeleteCache uses
     * it to skip files that were already merged or are known to be missing.
     */
    private static boolean isMarkedNotFound(Context ctx, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + file, false);
            }
        }

        return false;
    }

    /**
     * Same capacity the constructor, onCreate and switchCache pass when they create a map.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads that belong to a cache file
     * other than the current one. SAVED fires the autoplay intent when asked to. It ends the
     * pending download if there is one and broadcasts DOWNLOADED either way. CANCELLED and ERROR
     * only end a pending download and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;

            if ("com.welleBex.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                fromUri = intent.getStringExtra("com.welleBex.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.welleBex.extra.PATH");
                    if (intent.getBooleanExtra("com.welleBex.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.welleBex.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is skipped quietly. The download
                                // result is still processed.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // This end-of-download sequence repeats in every handler. It removes the URI,
                    // drops the emptied set, and decrements the counter. When the counter reaches
                    // 0, the map is saved if it changed and stopForeground(true) removes the
                    // notification.
                    if (AudioCacheService.this.isPendingDownload(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        --AudioCacheService.this.activeDownloads;
                        // The clamp keeps stray end broadcasts from driving the count below zero.
                        // For example, at 0 another end gives -1, which is reset to 0.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else {
                if ("com.welleBex.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    fromUri = intent.getStringExtra("com.welleBex.extra.KEY");
                    if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isPendingDownload(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                } else if ("com.welleBex.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                    fromUri = intent.getStringExtra("com.welleBex.extra.KEY");
                    if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isPendingDownload(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles FileDownloader events. An event is acted on when it is tagged with the current cache
     * file or when the active map already holds the URI. Other events are ignored, except that a
     * DOWNLOADED event for another cache file is handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFile = intent.getStringExtra("com.welleBex.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = cacheFile != null && cacheFile.equals(AudioCacheService.this.currentFileName);
            String fromUri;
            String toPath;

            if ("com.welleBex.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.welleBex.extra.FROM_URI");
                // The active map is dereferenced without a null check. This receiver is
                // unregistered in onDestroy before `cache` is set to null.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.contains(fromUri))) {
                    toPath = intent.getStringExtra("com.welleBex.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Re-adding the URI is harmless for downloads this service started. It also
                    // tracks a download first seen here, so its end event still clears the pending
                    // set.
                    AudioCacheService.this.addPendingDownload(fromUri);
                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            }

            // Not chained with the DOWNLOADING test above, so a DOWNLOADING event also runs
            // through the else branch below, where no action matches it.
            if ("com.welleBex.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.welleBex.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cache.contains(fromUri)) {
                        toPath = intent.getStringExtra("com.welleBex.extra.TO_PATH");
                        AudioCacheService.this.cache.setDownloaded(fromUri, true);
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.welleBex.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.welleBex.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the URI leaves the pending set, because afterwards
                        // isPendingDownload would return false. Example: a pending URI from
                        // another file gives true before the removal and false after it.
                        boolean wasActive = isCurrentCache || AudioCacheService.this.isPendingDownload(fromUri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (wasActive) {
                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file: let the updater record it there.
                    if (!isCurrentCache) {
                        // This runs even when the active map also held the URI. In that case both
                        // the active map and the other file's map record the download.
                        toPath = intent.getStringExtra("com.welleBex.extra.TO_PATH");
                        if (cacheFile != null && !cacheFile.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.welleBex.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras, such as AUTOPLAY and AUTOPLAY_INTENT, are
                                // copied first. The updater-specific keys are written afterwards,
                                // so these values win.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.welleBex.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            updaterIntent.putExtra("com.welleBex.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.welleBex.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }

                }
            } else {
                // Progress only updates the shared foreground notification; map status and the
                // pending set are untouched.
                if ("com.welleBex.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    fromUri = intent.getStringExtra("com.welleBex.extra.FROM_URI");
                    if (fromUri == null || fromUri.length() <= 0 || !isCurrentCache && !AudioCacheService.this.cache.contains(fromUri)) {
                        return;
                    }

                    long progress = intent.getLongExtra("com.welleBex.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.welleBex.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.welleBex.extra.TO_PATH");
                    String fileName = "";
                    if (path != null) {
                        // Example: "/data/cache/track1.mp3" gives "track1.mp3". With no forward
                        // slash, "C:\\a\\b.mp3" gives "b.mp3". A path with neither separator is
                        // shown whole.
                        int slashIndex = path.lastIndexOf('/');
                        if (slashIndex < 0) {
                            slashIndex = path.lastIndexOf('\\');
                        }

                        if (slashIndex >= 0) {
                            fileName = path.substring(slashIndex + 1);
                        } else {
                            fileName = path;
                        }
                    }

                    // The byte counts are cast to int, so values above 2,147,483,647 wrap around,
                    // e.g. 3,000,000,000 becomes -1,294,967,296. When TOTAL_BYTES is missing, total
                    // is 0, and max 0 with a determinate bar shows no progress bar.
                    Notification note = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int) total, (int) progress, false).build();
                    // The id is the one passed to startForeground, so this updates the foreground
                    // notification in place.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, note);
                    return;
                }

                // Marks the item CANCELLED and ends the pending download when it was tagged
                // current or still pending. No AudioCache broadcast is sent for a cancel.
                if ("com.welleBex.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    fromUri = intent.getStringExtra("com.welleBex.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.contains(fromUri))) {
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        // Example: an event tagged with another cache file, whose URI the active
                        // map holds but which is no longer pending, changes status only and leaves
                        // the counter alone.
                        if (isCurrentCache || AudioCacheService.this.isPendingDownload(fromUri)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                } else {
                    // Marks the item ERROR, broadcasts the error, and then ends the pending
                    // download under the same condition as a cancel.
                    if ("com.welleBex.FileDownloader.broadcast.ERROR".equals(action)) {
                        fromUri = intent.getStringExtra("com.welleBex.extra.FROM_URI");
                        if (fromUri == null || fromUri.length() <= 0 || !isCurrentCache && !AudioCacheService.this.cache.contains(fromUri)) {
                            return;
                        }

                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.welleBex.extra.ERROR_MESSAGE");
                        // A non-empty message is sent in the ERROR_MESSAGE extra of the ERROR
                        // broadcast, with the URI as FILE. Otherwise broadcastError sends an empty
                        // FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.welleBex.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.welleBex.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.welleBex.extra.FILE", fromUri);
                            AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }

                        if (isCurrentCache || AudioCacheService.this.isPendingDownload(fromUri)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheLoader results. Plain loads are acted on only when they concern the
     * current file. Merge-and-delete loads are told apart by their MERGE_AND_DELETE extra.
     * CANCELLED, FILE_NOT_FOUND and ERROR for plain loads are reported only when they concern
     * loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            AudioCacheMap loadedCache;

            if ("com.welleBex.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.welleBex.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.welleBex.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // Merge the current cache into the loaded one, which becomes current; delete its file.
                        if (filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFileName)) {
                            // If nothing is stored under the loaded name, merged stays false:
                            // nothing changes and no LOADED broadcast is sent.
                            loadedCache = AudioCacheService.getCache(filename);
                            if (loadedCache != null) {
                                if (loadedCache != null) {
                                    loadedCache.deleteCallback = AudioCacheService.this.deleteCallback;
                                    loadedCache.statusListener = AudioCacheService.this.statusListener;
                                    if (loadedCache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                        loadedCache.mergeFrom(AudioCacheService.this.cache);
                                    }

                                    AudioCacheService.this.cache = loadedCache;
                                    // After this line, the current file name refers to the merged
                                    // map; the source name is removed from cacheMap below.
                                    // putCache ignores the call when there is no current name.
                                    AudioCacheService.putCache(AudioCacheService.this.currentFileName, AudioCacheService.this.cache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the source cache file is expected.
                                File localCache = AudioCacheService.this.getFileStreamPath(filename);
                                String localCachePath = localCache.getAbsolutePath();
                                if (localCache.exists()) {
                                    DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.Callback() {
                                        // The outcome of deleting the source file is not checked.
                                        @Override
                                        public final void onComplete(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(localCachePath);
                                }

                                // Marks the source file not found, so later mergeAndDeleteCache
                                // calls for this name return early.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && AudioCacheService.cacheMap != null) {
                                    AudioCacheService.cacheMap.remove(filename);
                                }

                                merged = true;
                            }
                        }

                        if (merged) {
                            // The merged map is newer than its last save, so the next
                            // saveIfChanged writes it under the current file name.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }

                        return;
                    }

                    // A plain load result for a file that is no longer current is ignored.
                    if (filename.equals(AudioCacheService.this.currentFileName)) {
                        // mergeInUse merges in entries set on the placeholder map while the file was
                        // loading, so they survive the switch to the loaded map.
                        AudioCacheService.this.switchCache(filename, true);
                        if (filename.equals(AudioCacheService.this.queuedFileName)) {
                            AudioCacheService.this.queuedFileName = "";
                        }

                        // The merged placeholder entries make the loaded map differ from its file,
                        // so it is marked as changed.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFileName = "";
                        return;
                    }
                }
            } else {
                if ("com.welleBex.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    filename = intent.getStringExtra("com.welleBex.extra.FILENAME");
                    // Ignores cancels for loads other than the one in flight.
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastCancelled(filename);
                        AudioCacheService.this.loadingFileName = "";
                    }

                    return;
                }

                if ("com.welleBex.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                    filename = intent.getStringExtra("com.welleBex.extra.FILENAME");
                    // A missing file during a merge is marked so it is not requested again. A
                    // missing file during a plain load is reported as an error without a message.
                    if (intent.getBooleanExtra("com.welleBex.extra.MERGE_AND_DELETE", false)) {
                        AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    } else if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                } else {
                    if ("com.welleBex.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                        filename = intent.getStringExtra("com.welleBex.extra.FILENAME");
                        // Errors during a merge are dropped without marking, so a later
                        // mergeAndDeleteCache for the same name tries again.
                        if (!intent.getBooleanExtra("com.welleBex.extra.MERGE_AND_DELETE", false)) {
                            if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                                AudioCacheService.this.broadcastError();
                                AudioCacheService.this.loadingFileName = "";
                            }
                        } else {
                            return;
                        }
                    }

                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the in-flight save only. Each outcome clears
     * savingFileName and then starts the queued load, if any. Only SAVED stamps lastSaveTime.
     * After CANCELLED or ERROR, the changes still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFile;

            if ("com.welleBex.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                cacheFile = intent.getStringExtra("com.welleBex.extra.FILENAME");
                if (cacheFile != null && cacheFile.equals(AudioCacheService.this.savingFileName)) {
                    // From now on hasUnsavedChanges is false until the next status change stamps a
                    // later time.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(cacheFile);
                    AudioCacheService.this.savingFileName = "";
                    // The queued load starts after the save ends. The name is cleared afterwards,
                    // although loadCache already clears it when it starts that load.
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            } else {
                if ("com.welleBex.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    cacheFile = intent.getStringExtra("com.welleBex.extra.FILENAME");
                    if (cacheFile != null && cacheFile.equals(AudioCacheService.this.savingFileName)) {
                        AudioCacheService.this.broadcastCancelled(cacheFile);
                        AudioCacheService.this.savingFileName = "";
                        if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                            AudioCacheService.this.loadCache(AudioCacheService.this.queuedFileName);
                            AudioCacheService.this.queuedFileName = "";
                        }
                    }
                } else {
                    if ("com.welleBex.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                        cacheFile = intent.getStringExtra("com.welleBex.extra.FILENAME");
                        if (cacheFile != null && cacheFile.equals(AudioCacheService.this.savingFileName)) {
                            AudioCacheService.this.broadcastError();
                            AudioCacheService.this.savingFileName = "";
                            if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                                AudioCacheService.this.loadCache(AudioCacheService.this.queuedFileName);
                                AudioCacheService.this.queuedFileName = "";
                            }
                        }
                    }

                }
            }
        }
    }
}
