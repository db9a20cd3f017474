package com.welleBex;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService published under FILENAME to the app's files folder, and
 * broadcasts SAVED or ERROR with FILENAME. It is started with startForegroundService, so it runs in
 * the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 1;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The small notification the cache's helper services show while in the foreground, on the
     * channel AudioCacheService creates.
     */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.audio_manager_notification_channel)).setSmallIcon(android.R.drawable.stat_sys_download).setShowWhen(false).build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Each start is answered with startForeground at once, on the main thread, as a foreground
     * start requires.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.startForeground(NOTIFICATION_ID, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename = intent.getStringExtra("com.welleBex.extra.FILENAME");
            AudioCacheMap map = AudioCacheService.getCache(filename);
            String action = "com.welleBex.AudioCacheSaver.broadcast.ERROR";
            if (map != null) {
                try {
                    map.save(this, filename);
                    action = "com.welleBex.AudioCacheSaver.broadcast.SAVED";
                } catch (IOException e) {
                }
            }

            Intent result = new Intent(action);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra("com.welleBex.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(result);
        }

        this.stopForeground(true);
    }
}
