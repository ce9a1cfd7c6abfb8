/*
 * Saves the registered map of one cache file on the IntentService worker thread and reports the
 * outcome by local broadcast. Every start first enters the foreground, then the request is queued
 * and handled in order. The map is looked up only when its turn comes, so whatever the map holds
 * at that moment is what gets written.
 */
package com.lannotra.drum.beat.loopsmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that cache file on a worker thread, and answers
 * SAVED, ERROR when it can't be written, or CANCELLED when no map is registered.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it has to enter the foreground.
        startForeground(R.id.audio_save_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
        // super queues the intent for onHandleIntent on the worker thread. This method itself runs
        // on the main thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.lannotra.drum.beat.loopsmp3.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getRegisteredMap(fileName);
        String answer = "SAVED";
        if (map == null) {
            answer = "CANCELLED";
        } else {
            try {
                map.writeTo(getFileStreamPath(fileName));
            } catch (IOException | JSONException ex) {
                answer = "ERROR";
            }
        }
        // The request's extras, FILENAME among them, go back with the answer so receivers know
        // which file it was.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.lannotra.drum.beat.loopsmp3.AudioCacheSaver.broadcast." + answer)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
