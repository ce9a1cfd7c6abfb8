/*
 * Tests the download path end to end: AudioCacheService starts FileDownloader intents against URLs
 * the harness serves. The tests run those intents, some on one shared downloader instance, and
 * then check broadcasts, downloaded bytes, cache entries and the foreground notification. A
 * network can be switched off through Robolectric's ConnectivityManager shadow.
 */
package com.lannotra.drum.beat.loopsmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DownloadTest extends ServiceTestBase {
    private final ShadowNotificationManager notifications = shadowOf(
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    private static byte[] audio(int size) {
        final byte[] bytes = new byte[size];
        // Seeding with the size makes the bytes repeatable per size, so the 40000-byte and
        // 30000-byte payloads differ and can be told apart.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    @Test
    public void downloadsTwoFilesThroughTheDownloadIntent() throws Exception {
        final byte[] first = audio(40000);
        final byte[] second = audio(30000);
        final String firstUrl = serve("two-first.mp3", "audio/mpeg", first);
        final String secondUrl = serve("two-second.mp3", "audio/mpeg", second);
        // At each PROGRESS the service has already updated its notification
        final List<String> shown = new ArrayList<>();
        final List<Boolean> foregroundStopped = new ArrayList<>();
        final IntentFilter progress = new IntentFilter("com.lannotra.drum.beat.loopsmp3.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // Runs on each PROGRESS and records the notification text and whether the foreground was
        // already stopped.
        broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final Notification notification = notifications.getNotification(R.id.audio_download_notification);
                shown.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
                foregroundStopped.add(shadowOf(service).isForegroundStopped());
            }
        }, progress);

        send(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", firstUrl));
        send(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", secondUrl));
        // The first started intent creates the downloader. The second is delivered to that same
        // instance as start id 2, so both downloads queue on one worker.
        final ServiceController<FileDownloader> downloader = start(nextStarted());
        downloader.withIntent(nextStarted()).startCommand(0, 2);
        waitFor(() -> count("DOWNLOADED") == 2);

        assertEquals(2, count("DOWNLOADED"));
        for (Intent downloaded : broadcasts) {
            if ((BROADCAST + "DOWNLOADED").equals(downloaded.getAction())) {
                final String url = downloaded.getStringExtra(EXTRA + "FROM_URI");
                final String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
                // Each DOWNLOADED answer's TO_PATH must match the path the service recorded for
                // its URL, and the file must hold exactly the served bytes.
                assertEquals(service.getPath(url), path);
                assertArrayEquals(url.equals(firstUrl) ? first : second, Files.readAllBytes(new File(path).toPath()));
                assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getItem(url).state);
                assertTrue(service.isReady(url));
            }
        }
        assertTrue(shown.contains("two-first.mp3"));
        assertTrue(shown.contains("two-second.mp3"));
        // The foreground holds for the whole run and ends, with the notification removed, only
        // after both downloads.
        assertFalse(foregroundStopped.contains(true));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(notifications.getNotification(R.id.audio_download_notification));
    }

    @Test
    public void alreadyDownloadedUrlIsNotFetchedAgain() throws Exception {
        final String url = serve("cached-once.mp3", "audio/mpeg", audio(1000));
        service.download(url);
        run(nextStarted());
        waitFor(() -> broadcast("DOWNLOADED") != null);

        // A URL already downloaded answers ALREADY_IN_CACHE at once and still returns true,
        // without starting a downloader.
        assertTrue(service.download(url));

        final Intent already = broadcast("ALREADY_IN_CACHE");
        assertEquals(url, already.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(service.getPath(url), already.getStringExtra(EXTRA + "TO_PATH"));
        assertNull(nextStarted());
        // requests counts server hits per served name, so 1 proves the second call never fetched.
        assertEquals(1, (int) requests.get("cached-once.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(notifications.getNotification(R.id.audio_download_notification));
    }

    @Test
    public void autoplayIntentIsSentWhenTheDownloadCompletes() throws Exception {
        final String url = serve("autoplay.mp3", "audio/mpeg", audio(1000));
        final PendingIntent play = PendingIntent.getBroadcast(app, 0,
                new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        // The PendingIntent given here is sent once the download completes, and Robolectric
        // records it as a broadcast on the app.
        service.enqueueDownload(url, false, true, play);
        run(nextStarted());
        waitFor(() -> broadcast("DOWNLOADED") != null);

        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void refusedTypeAndMissingFileEndInErrors() throws Exception {
        // Served as HTML, this URL must be refused by content type; the charset parameter is
        // dropped before the comparison.
        final String page = serve("page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
        // Never served, so its request fails.
        final String missing = url("missing.mp3");

        service.download(page);
        service.download(missing);
        runStarted();
        waitFor(() -> count("ERROR") == 2);

        final List<String> failed = new ArrayList<>();
        for (Intent error : broadcasts) {
            if ((BROADCAST + "ERROR").equals(error.getAction())) {
                // ERROR answers name the URL in FILE, and they arrive in the order the downloads
                // were queued.
                failed.add(error.getStringExtra(EXTRA + "FILE"));
                assertNotNull(error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }
        assertEquals(List.of(page, missing), failed);
        for (String url : failed) {
            // No file is left at either URL's path, and both entries end in ERROR.
            assertFalse(new File(service.getPath(url)).exists());
            assertEquals(CacheItem.CacheItemState.ERROR, service.getItem(url).state);
        }
    }

    @Test
    public void cancelDuringADownloadLeavesNoFile() throws Exception {
        final CountDownLatch cancelled = new CountDownLatch(1);
        // Announces 65536 bytes, sends the first 8192, then blocks until the cancel, so the
        // download is mid-transfer when CANCEL arrives. The catch absorbs the failure if the
        // downloader has hung up by then.
        final String url = serve("cancel.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 65536);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[8192]);
                out.flush();
                cancelled.await(10, TimeUnit.SECONDS);
                out.write(new byte[65536 - 8192]);
            } catch (Exception ex) {
                // The downloader may hang up
            }
        });
        service.download(url);
        final ServiceController<FileDownloader> downloader = start(nextStarted());
        waitFor(() -> service.getItem(url).state == CacheItem.CacheItemState.DOWNLOADING);

        service.cancelDownload(url);
        // The CANCEL intent reaches the running downloader as start id 2, so onStartCommand marks
        // the URL while the worker still waits in a read.
        downloader.withIntent(nextStarted()).startCommand(0, 2);
        // Releasing the server lets the blocked read return, and the next check of the mark ends
        // the download as CANCELLED.
        cancelled.countDown();
        waitFor(() -> service.getItem(url).state == CacheItem.CacheItemState.CANCELLED);

        assertEquals("CANCELLED", broadcast("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        // The partly written file is deleted and the foreground is stopped.
        assertFalse(new File(service.getPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void withoutNetworkNothingStarts() throws Exception {
        // With no active network, isNetworkAvailable reports false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);

        assertFalse(service.download(url("offline.mp3")));

        // Offline, no downloader intent is started and no foreground notification is ever shown.
        assertNull(nextStarted());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
