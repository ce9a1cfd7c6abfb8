/*
 * Writes the result of one finished download into a cache file on the IntentService worker thread,
 * entering the foreground first on every start. When the file is current it works on the live
 * registered map, so the service's own entries see the change. Otherwise it works on a copy read
 * from disk. It writes the file in both cases.
 */
package com.lannotra.drum.beat.loopsmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records in the cache file AUDIO_CACHE_FILENAME that KEY is downloaded at PATH: in the map
 * registered under that name when there is one, else in the file, which is written either way.
 * Answers SAVED or ERROR with the request's extras, so KEY, PATH and any AUTOPLAY go back.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it has to enter the foreground.
        startForeground(R.id.audio_update_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(
                "com.lannotra.drum.beat.loopsmp3.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.lannotra.drum.beat.loopsmp3.extra.KEY");
        final File file = getFileStreamPath(fileName);
        String answer = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getRegisteredMap(fileName);
            if (map == null) {
                // With no file yet, a new map holding only this key is written, which creates the
                // file.
                map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
            }
            // Path and flag are stored before setState, so a status listener told DOWNLOADED
            // already finds the item complete.
            map.setPath(key, intent.getStringExtra("com.lannotra.drum.beat.loopsmp3.extra.PATH"));
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
            // The file is written even for a registered map, so the record reaches the disk
            // without a separate save.
            map.writeTo(file);
        } catch (IOException | JSONException | IllegalArgumentException ex) {
            answer = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.lannotra.drum.beat.loopsmp3.AudioCacheUpdater.broadcast." + answer)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
