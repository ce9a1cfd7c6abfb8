/*
 * Tests how AudioCacheService keeps its maps and cache files in step: saving, loading, switching
 * and merging files, recording a download finished under another file, and saving on stop. Each
 * test drives the service directly and runs the IntentService intents it starts with runStarted.
 * It then checks the broadcasts and what AudioCacheMap.readFrom finds on disk.
 */
package com.lannotra.drum.beat.loopsmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import java.io.File;

public class CacheFilesTest extends ServiceTestBase {

    @Test
    public void saveWritesTheFileOnlyWhenChanged() throws Exception {
        service.setState("http://example.invalid/save.mp3", CacheItem.CacheItemState.READY);

        send(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save-cache"));
        runStarted();

        assertEquals("save-cache", broadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("save-cache"))
                .contains("http://example.invalid/save.mp3"));
        // Nothing changed since the first save, so a save with ONLY_IF_CHANGED must start no
        // service.
        send(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save-cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(nextStarted());
    }

    @Test
    public void loadReadsTheCurrentFileBack() throws Exception {
        // No load-cache file exists yet, so this first load fails.
        service.changeFile("load-cache");
        runStarted();
        assertNotNull("a missing file is an error", broadcast("ERROR"));
        final String key = "http://example.invalid/load.mp3";
        // The entries this helper writes come back as DOWNLOADED with the flag set.
        writeCacheFile("load-cache", key, "/music/load.mp3");

        send(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "load-cache"));
        runStarted();

        assertEquals("load-cache", broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getItem(key).state);
        assertEquals("/music/load.mp3", service.getPath(key));
        assertTrue(service.isReady(key));
    }

    @Test
    public void changeFileSavesTheOldMapAndLoadsTheNewFile() throws Exception {
        final String keyA = "http://example.invalid/change-a.mp3";
        final String keyB = "http://example.invalid/change-b.mp3";
        writeCacheFile("change-b", keyB, "/music/change-b.mp3");
        service.changeFile("change-a");
        runStarted();
        service.setState(keyA, CacheItem.CacheItemState.READY);

        // Switching files saves the old map first and then loads the new file.
        service.changeFile("change-b");
        runStarted();

        assertEquals("change-a", broadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("change-a")).contains(keyA));
        assertEquals("change-b", broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("/music/change-b.mp3", service.getPath(keyB));
        // The old map's entries are not carried into the new one.
        assertFalse(service.isInCache(keyA));
    }

    @Test
    public void mergeFoldsAnotherFileIntoTheCurrentOneOnce() throws Exception {
        final String current = "http://example.invalid/merge-current.mp3";
        final String merged = "http://example.invalid/merge-other.mp3";
        writeCacheFile("merge-other", merged, "/music/merge-other.mp3");
        service.changeFile("merge-current");
        runStarted();
        service.setState(current, CacheItem.CacheItemState.READY);

        // The other file's entries join the current map, and the file is deleted afterwards, which
        // the wait below covers.
        service.mergeCache("merge-other");
        runStarted();
        final File file = app.getFileStreamPath("merge-other");
        waitFor(() -> !file.exists());

        assertEquals("merge-other", broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isInCache(current));
        assertTrue(service.isReady(merged));
        assertFalse(file.exists());
        // With the file gone, merging again starts nothing.
        service.mergeCache("merge-other");
        assertNull(nextStarted());
    }

    @Test
    public void downloadOfAnotherFileIsRecordedInThatFile() throws Exception {
        final String url = serve("other-file.mp3", "audio/mpeg", new byte[100]);
        service.changeFile("download-a");
        runStarted();
        // The download intent is held back so the current file can change before it runs.
        service.download(url);
        final Intent download = nextStarted();
        service.changeFile("download-b");
        runStarted();

        // The held download runs, then runStarted runs the cache update that it triggers.
        run(download);
        runStarted();

        assertEquals(url, broadcast("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        final AudioCacheMap fileA = AudioCacheMap.readFrom(app.getFileStreamPath("download-a"));
        assertTrue(fileA.isReady(url));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, fileA.getState(url));
        // The record went to download-a on disk, not into the now current map.
        assertFalse(service.isInCache(url));
    }

    @Test
    public void stopSavesAnUnsavedChange() throws Exception {
        service.changeFile("stop-cache");
        runStarted();
        service.setState("http://example.invalid/stop.mp3", CacheItem.CacheItemState.READY);

        // Destroying the service starts a save of the unsaved change, which runStarted then runs.
        controller.destroy();
        runStarted();

        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("stop-cache"))
                .contains("http://example.invalid/stop.mp3"));
    }
}
