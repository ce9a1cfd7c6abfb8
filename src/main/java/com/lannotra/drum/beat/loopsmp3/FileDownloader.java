/*
 * Runs file downloads in the IntentService queue, one at a time, while CANCEL requests take effect
 * at once through a set shared between the main thread and the worker. onStartCommand marks a
 * cancelled URL before queueing. onHandleIntent passes each download to download, which checks
 * that mark before connecting and after every read. onHandleIntent then deletes the target file
 * for any answer but DOWNLOADED before broadcasting it.
 */
package com.lannotra.drum.beat.loopsmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after another on a worker thread, and answers with
 * FileDownloader broadcasts that carry the request's extras: DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR. A download that does not complete leaves no file at TO_PATH.
 */
public class FileDownloader extends IntentService {
    /**
     * URLs whose CANCEL has arrived. The CANCEL's own turn in the queue, which comes after every
     * download queued before it, takes the URL out again.
     */
    private final Set<String> cancelled =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Marked at once, so that the download that runs now sees it too
        if ("com.lannotra.drum.beat.loopsmp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A DOWNLOAD sent after this CANCEL is queued behind it, so the URL has been removed
            // again by the time that download runs.
            cancelled.add(intent.getStringExtra("com.lannotra.drum.beat.loopsmp3.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String url = intent.getStringExtra("com.lannotra.drum.beat.loopsmp3.extra.FROM_URI");
        if ("com.lannotra.drum.beat.loopsmp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.remove(url);
            // A CANCEL broadcasts nothing itself; any download of that URL queued before it
            // answers CANCELLED.
            return;
        }
        final File file = new File(intent.getStringExtra("com.lannotra.drum.beat.loopsmp3.extra.TO_PATH"));
        Intent answer;
        try {
            answer = download(url, file, intent);
        } catch (IOException ex) {
            answer = answer("ERROR", intent)
                    .putExtra("com.lannotra.drum.beat.loopsmp3.extra.ERROR_MESSAGE", ex.getMessage());
        }
        // This also covers ERROR and CANCELLED before any byte was written; deleting a file that
        // does not exist just returns false.
        if (!answer.getAction().endsWith(".DOWNLOADED")) {
            file.delete();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private Intent download(String url, File file, Intent request) throws IOException {
        // Checked before connecting, so a URL cancelled while still queued makes no network
        // request.
        if (cancelled.contains(url)) {
            return answer("CANCELLED", request);
        }
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestProperty("Accept",
                    request.getStringExtra("com.lannotra.drum.beat.loopsmp3.extra.ACCEPT_HEADER"));
            final int status = connection.getResponseCode();
            final String type = connection.getContentType();
            final ArrayList<String> refused = request.getStringArrayListExtra(
                    "com.lannotra.drum.beat.loopsmp3.extra.UNACCEPTABLE_MIME_TYPES");
            String error = null;
            if (status != HttpURLConnection.HTTP_OK) {
                error = "HTTP " + status;
            } else if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                error = "Refused content type " + type;
            }
            if (error != null) {
                return answer("ERROR", request)
                        .putExtra("com.lannotra.drum.beat.loopsmp3.extra.ERROR_MESSAGE", error);
            }
            final long total = connection.getContentLengthLong();
            final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
            // Sent only after the status and type checks pass, so a failed request never reports
            // DOWNLOADING.
            broadcastManager.sendBroadcast(answer("DOWNLOADING", request));
            // Both streams close before any return leaves this block, so the file is already
            // closed when onHandleIntent deletes it.
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                long done = 0;
                int percent = -1;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked once per buffer, so a cancel takes effect at the next completed
                    // read.
                    if (cancelled.contains(url)) {
                        return answer("CANCELLED", request);
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // PROGRESS at each whole percent, or once when the size is unknown
                    final int now = total > 0 ? (int) (done * 100 / total) : 0;
                    // With total 40000, the first 8192 bytes give 819200 / 40000 = 20 percent.
                    // done * 100 is computed in long, so large files do not overflow it. percent
                    // starts at -1, so the first read always reports.
                    if (now != percent) {
                        percent = now;
                        broadcastManager.sendBroadcast(answer("PROGRESS", request)
                                .putExtra("com.lannotra.drum.beat.loopsmp3.extra.PROGRESS_BYTES", done)
                                .putExtra("com.lannotra.drum.beat.loopsmp3.extra.TOTAL_BYTES", total));
                    }
                }
            }
            return answer("DOWNLOADED", request);
        } finally {
            // Runs on every exit from the try, the early returns included.
            connection.disconnect();
        }
    }

    /**
     * putExtras copies the whole request, so every answer carries FROM_URI, TO_PATH and whatever
     * else the caller set.
     */
    private Intent answer(String what, Intent request) {
        return new Intent("com.lannotra.drum.beat.loopsmp3.FileDownloader.broadcast." + what)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }
}
