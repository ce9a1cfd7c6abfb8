/*
 * Tests AudioCacheService through a client bound in the same process and through DELETE intents,
 * using the shared harness from ServiceTestBase. The delete tests first make a cache file current.
 * They then check the broadcast, the file on disk, and whether the entry was reset or kept.
 */
package com.lannotra.drum.beat.loopsmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

public class AudioCacheServiceTest extends ServiceTestBase {

    @Test
    public void startCreatesTheNotificationChannel() {
        final NotificationChannel channel = ((NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("audio_cache");
        assertEquals("Audio downloads", channel.getName().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientSetsAndReadsItems() {
        // The binder hands back the very service instance, so the client's calls act on the
        // service under test.
        final AudioCacheService client =
                ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        final String key = "http://example.invalid/items.mp3";
        assertFalse(client.isInCache(key));

        // setState alone creates the entry, with an empty path and flag false. It announces the
        // new state in a STATUS_CHANGE broadcast that carries the key as FILE.
        client.setState(key, CacheItem.CacheItemState.QUEUED);

        final Intent status = broadcast("STATUS_CHANGE");
        assertEquals("QUEUED", status.getStringExtra(EXTRA + "STATUS"));
        assertEquals(key, status.getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.CacheItemState.QUEUED, client.getItem(key).state);
        assertTrue(client.isInCache(key));
        // Being in the cache is not enough; isReady waits for the flag.
        assertFalse(client.isReady(key));
        assertEquals("", client.getPath(key));
        client.setFlag(key, true);
        assertTrue(client.isReady(key));
    }

    /** Makes the cache file the current one, loaded as Android would, with key -> path entries. */
    private void useCacheFile(String name, String... keysAndPaths) throws Exception {
        // The file has to exist before changeFile, and runStarted then runs the load that the
        // change started.
        writeCacheFile(name, keysAndPaths);
        service.changeFile(name);
        runStarted();
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() throws Exception {
        final File file = new File(app.getFilesDir(), "delete.mp3");
        new FileOutputStream(file).close();
        final String key = "http://example.invalid/delete.mp3";
        useCacheFile("delete-cache", key, file.getPath());

        send(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", key));
        // Deletion finishes asynchronously, so the test waits for the answer.
        waitFor(() -> broadcast("DELETED") != null);

        final Intent deleted = broadcast("DELETED");
        assertEquals(key, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        // A successful delete resets the entry to flag false and state READY rather than removing
        // it.
        assertFalse(service.isReady(key));
        assertEquals(CacheItem.CacheItemState.READY, service.getItem(key).state);
    }

    @Test
    public void deleteThatFailsBroadcastsAnError() throws Exception {
        final File folder = new File(app.getFilesDir(), "not-empty");
        // File.delete cannot remove a directory that has a child, which forces the failure path.
        new File(folder, "inside").mkdirs();
        final String key = "http://example.invalid/folder.mp3";
        useCacheFile("delete-error-cache", key, folder.getPath());

        send(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", key));
        waitFor(() -> broadcast("ERROR") != null);

        final Intent error = broadcast("ERROR");
        assertEquals("Unable to delete " + folder.getPath(), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(key, error.getStringExtra(EXTRA + "FILE"));
        // A failed delete leaves the entry ready.
        assertTrue(service.isReady(key));
    }
}
