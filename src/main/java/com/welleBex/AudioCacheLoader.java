package com.welleBex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into a new map, publishes it with
 * AudioCacheService.putCache under that name, and broadcasts LOADED. A missing file gives
 * FILE_NOT_FOUND and an unreadable one ERROR. FILENAME and MERGE_AND_DELETE are echoed in each.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String filename = intent.getStringExtra("com.welleBex.extra.FILENAME");
        String action;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename, AudioCacheService.getDefaultCacheSize());
            AudioCacheService.putCache(filename, map);
            action = "com.welleBex.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.welleBex.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.welleBex.AudioCacheLoader.broadcast.ERROR";
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.welleBex.extra.FILENAME", filename);
        result.putExtra("com.welleBex.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.welleBex.extra.MERGE_AND_DELETE", false));
        this.broadcastManager.sendBroadcast(result);
    }
}
