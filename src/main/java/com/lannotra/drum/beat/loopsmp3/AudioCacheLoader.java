/*
 * Handles each load request on the IntentService worker thread, one after another. The FILENAME
 * extra names a file in the app's private files folder. Its JSON is parsed into a new map, and
 * that map is registered with AudioCacheService before the outcome goes out as a local broadcast
 * whose action ends in the outcome's name.
 */
package com.lannotra.drum.beat.loopsmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map on a worker thread and registers it under that
 * name. Answers LOADED, FILE_NOT_FOUND or ERROR, each with the request's FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.lannotra.drum.beat.loopsmp3.extra.FILENAME");
        final File file = getFileStreamPath(fileName);
        String answer = "LOADED";
        if (!file.exists()) {
            answer = "FILE_NOT_FOUND";
        } else {
            try {
                // A missing field or an unknown state name ends in ERROR, and registerMap is not
                // called.
                AudioCacheService.registerMap(fileName, AudioCacheMap.readFrom(file));
            } catch (IOException | JSONException | IllegalArgumentException ex) {
                answer = "ERROR";
            }
        }
        // putExtras copies every request extra into the answer, so receivers learn which request
        // it was without this code reading the extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.lannotra.drum.beat.loopsmp3.AudioCacheLoader.broadcast." + answer)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
