package com.welleBex;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY = uri, PATH) into the cache file AUDIO_CACHE_FILENAME, which is
 * not the one AudioCacheService is using, and broadcasts SAVED with KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT, or ERROR with KEY. It is started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 2;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && "com.welleBex.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.welleBex.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.welleBex.extra.KEY");
            String path = intent.getStringExtra("com.welleBex.extra.PATH");
            Intent result = new Intent();
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra("com.welleBex.extra.KEY", key);
            try {
                // The map published under the name is the latest; otherwise the file, or a new map
                // when there is no file yet.
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, filename, AudioCacheService.getDefaultCacheSize());
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }

                map.setDownloaded(key, true);
                map.setFilePath(key, path);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(this, filename);
                result.setAction("com.welleBex.AudioCacheUpdater.broadcast.SAVED");
                result.putExtra("com.welleBex.extra.PATH", path);
                result.putExtra("com.welleBex.extra.AUTOPLAY", intent.getBooleanExtra("com.welleBex.extra.AUTOPLAY", false));
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.welleBex.extra.AUTOPLAY_INTENT");
                if (autoplayIntent != null) {
                    result.putExtra("com.welleBex.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
            } catch (IOException e) {
                result.setAction("com.welleBex.AudioCacheUpdater.broadcast.ERROR");
            }

            this.broadcastManager.sendBroadcast(result);
        }

        this.stopForeground(true);
    }
}
