/*
 * Keeps an in-memory map from audio URLs to cached file paths and states, and drives separate
 * services that download files, save the map to a named cache file, load it back, and update
 * entries in other cache files. Requests arrive through onStartCommand or bound calls, and each
 * job is handed to one of those services. Their results come back as local broadcasts to four
 * inner receivers, which update the map and re-broadcast AudioCache events to the rest of the app.
 * A set of queued URLs and an active-download counter decide when the foreground download
 * notification is removed and unsaved changes are flushed. Change and save timestamps decide
 * whether a save is needed, and a static registry holds maps by cache file name across loads,
 * saves and file switches.
 */
package com.lannotra.drum.beat.loopsmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Turns each removal result from the map into a broadcast: a DELETED broadcast with key and
     * path on success, or an error broadcast whose localized message includes the path on failure.
     */
    private AudioCacheMap.RemovalListener mapListener = new AudioCacheMap.RemovalListener() {
        @Override
        public final void onRemoved(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The map currently in use. switchCache and the merge branch of the loader receiver replace
     * it, and onDestroy sets it to null, so the public methods check for null before using it. It
     * is declared after mapListener so that listener is already assigned when this initializer
     * runs.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(this.mapListener);
    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration uses it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Listener for updater broadcasts via AudioCacheUpdater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles AudioCacheUpdater results for a single key. Only SAVED produces an outward
         * DOWNLOADED broadcast. All three actions release a download slot only when the key is in
         * queuedUrls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // On SAVED, the optional autoplay PendingIntent fires first. DOWNLOADED is then
            // broadcast whether or not the key was queued.
            if ("com.lannotra.drum.beat.loopsmp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.lannotra.drum.beat.loopsmp3.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                final String path = intent.getStringExtra("com.lannotra.drum.beat.loopsmp3.extra.PATH");
                if (intent.getBooleanExtra("com.lannotra.drum.beat.loopsmp3.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra(
                            "com.lannotra.drum.beat.loopsmp3.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            // A cancelled PendingIntent is skipped quietly, so the queue and
                            // counter bookkeeping below still runs.
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                            // Ignore
                        }
                    }
                }
                // Only keys this service queued hold a slot in activeDownloads. Other keys are
                // just re-broadcast, so the counter cannot drop for downloads it never counted.
                if (isQueued(key)) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty()) {
                            // The set is dropped to null once it empties. isQueued treats null as
                            // empty, and markQueued recreates the set on the next add.
                            queuedUrls = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    // When the last tracked download ends, the counter is clamped at zero, any
                    // unsaved change is written to the current file, and the foreground
                    // notification is removed. With two active downloads, the first finish leaves
                    // 1 and the second reaches 0, which triggers the flush.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        flushIfChanged();
                        stopForeground(true); // remove ongoing notification
                    }
                } else {
                    broadcastDownloaded(key, path);
                }

            } else if ("com.lannotra.drum.beat.loopsmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.lannotra.drum.beat.loopsmp3.extra.KEY");
                // A cancelled update only frees the slot. Nothing is broadcast, and the map state
                // is left unchanged.
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        flushIfChanged();
                        stopForeground(true); // remove ongoing notification
                    }
                }

            } else if ("com.lannotra.drum.beat.loopsmp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.lannotra.drum.beat.loopsmp3.extra.KEY");
                // An update error is handled like a cancel: the slot is freed, and no error
                // broadcast is sent.
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        flushIfChanged();
                        stopForeground(true); // remove ongoing notification
                    }

                }
            }
        }
    }

    /**
     * Listener for items downloaded broadcasts via FileDownloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handles FileDownloader progress and results. The action checks are separate ifs, but an
         * intent has one action, so at most one block runs. Most blocks accept an event only when
         * it belongs to the current cache file or the current map reports the key ready.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheFileName = intent.getStringExtra(
                    "com.lannotra.drum.beat.loopsmp3.extra.AUDIO_CACHE_FILENAME");
            // True when the downloader was started for the cache file now in use. enqueueDownload
            // passes currentFile as AUDIO_CACHE_FILENAME. If currentFile has changed since then,
            // the event counts as foreign.
            final boolean isCurrent = cacheFileName != null &&
                    cacheFileName.equals(currentFile);

            if ("com.lannotra.drum.beat.loopsmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.lannotra.drum.beat.loopsmp3.extra.FROM_URI");
                if (key == null || key.length() <= 0 ||
                      (!isCurrent && !cacheMap.isReady(key))) {
                    return;
                }
                final String path = intent.getStringExtra("com.lannotra.drum.beat.loopsmp3.extra.TO_PATH");
                // Marking the key as queued here means a later DOWNLOADED, CANCELLED or ERROR for
                // it releases a slot, even when this event is the first this service hears of the
                // key.
                cacheMap.setState(key, CacheItem.CacheItemState.DOWNLOADING);
                markQueued(key);
                Intent proxyIntent = new Intent();
                proxyIntent.setAction("com.lannotra.drum.beat.loopsmp3.AudioCache.broadcast.DOWNLOADING");
                proxyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                proxyIntent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.FROM_URI", key);
                proxyIntent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(proxyIntent);
            }

            if ("com.lannotra.drum.beat.loopsmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.lannotra.drum.beat.loopsmp3.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }
                // The current map is updated only for current-file downloads or keys it reports
                // ready. A foreign download can pass this check and also take the forwarding
                // branch below.
                if (isCurrent || cacheMap.isReady(key)) {
                    final String path = intent.getStringExtra("com.lannotra.drum.beat.loopsmp3.extra.TO_PATH");
                    // The flag is set together with the DOWNLOADED state. deleteCachedFile clears
                    // it again when the file is removed.
                    cacheMap.setFlag(key, true);
                    cacheMap.setState(key, CacheItem.CacheItemState.DOWNLOADED);
                    if (intent.getBooleanExtra("com.lannotra.drum.beat.loopsmp3.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.lannotra.drum.beat.loopsmp3.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Ignore
                            }
                        }
                    }

                    // Keeps the counter matched to slots actually taken. A foreign download that
                    // is ready in this map but was never queued here does not decrement it.
                    boolean activitySubtract = true;
                    if (!isCurrent && !isQueued(key)) {
                        activitySubtract = false;
                    }

                    if (queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    broadcastDownloaded(key, path);

                    if (activitySubtract) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushIfChanged();
                            stopForeground(true); // remove ongoing notification
                        }
                    }
                }
                // A download made for another cache file has its path written into that file by
                // AudioCacheUpdater. The updater's SAVED broadcast then comes back to
                // AudioCacheUpdaterReceiver.
                if (!isCurrent) {
                    // Record the downloaded path in the cache file the download belongs to
                    final String path = intent.getStringExtra("com.lannotra.drum.beat.loopsmp3.extra.TO_PATH");
                    // File name, key and path must all be non-empty, or the updater would have
                    // nothing to record.
                    if (cacheFileName == null || cacheFileName.isEmpty()
                            || key == null || key.isEmpty()
                            || path == null || path.isEmpty()) {
                        return;
                    }
                    final Intent pathUpdateIntent =
                            new Intent("com.lannotra.drum.beat.loopsmp3.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // All the downloader's extras, autoplay among them, are copied first. The
                        // three puts below then set the file name, key and path explicitly.
                        pathUpdateIntent.putExtras(intent.getExtras());
                    }
                    pathUpdateIntent.putExtra(
                            "com.lannotra.drum.beat.loopsmp3.extra.AUDIO_CACHE_FILENAME",
                            cacheFileName);
                    pathUpdateIntent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.KEY", key);
                    pathUpdateIntent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.PATH", path);
                    // A foreground-service start, like the one used for the saver.
                    ContextCompat.startForegroundService(AudioCacheService.this, pathUpdateIntent);
                }
            }

            if ("com.lannotra.drum.beat.loopsmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.lannotra.drum.beat.loopsmp3.extra.FROM_URI");
                // Progress only updates the shared notification, so it uses the same ownership
                // test as the other events.
                if (key == null || key.length() <= 0 ||
                      (!isCurrent && !cacheMap.isReady(key))) {
                    return;
                }
                final long progressBytes = intent.getLongExtra(
                        "com.lannotra.drum.beat.loopsmp3.extra.PROGRESS_BYTES", 0L);
                final long totalBytes = intent.getLongExtra(
                        "com.lannotra.drum.beat.loopsmp3.extra.TOTAL_BYTES", 0L);
                final String path = intent.getStringExtra("com.lannotra.drum.beat.loopsmp3.extra.TO_PATH");
                // The file name shown is the path after its last separator. A forward slash is
                // tried first, then a backslash. For example, "/data/cache/a.mp3" shows "a.mp3",
                // and a path with neither separator is shown whole.
                String filename = "";
                if (path != null) {
                    filename = path;
                    int lastSlash = filename.lastIndexOf('/');
                    if (lastSlash < 0) {
                        lastSlash = filename.lastIndexOf('\\');
                    }
                    if (lastSlash >= 0) {
                        filename = filename.substring(lastSlash + 1);
                    }
                }
                final NotificationCompat.Builder builder = getNotificationBuilder();
                // The long byte counts are narrowed to int for setProgress(max, progress,
                // indeterminate). The builder is shared, so the content text set here stays until
                // enqueueDownload resets it.
                final Notification notification = builder
                        .setContentText(filename)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                // Uses the same id as startForeground, so the ongoing foreground notification is
                // replaced in place rather than a second one being added.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            if ("com.lannotra.drum.beat.loopsmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.lannotra.drum.beat.loopsmp3.extra.FROM_URI");
                if (key == null || key.length() <= 0 ||
                      (!isCurrent && !cacheMap.isReady(key))) {
                    return;
                }
                // The state is always set to CANCELLED for an accepted event. Only the slot
                // release depends on whether this service queued the key.
                cacheMap.setState(key, CacheItem.CacheItemState.CANCELLED);

                boolean activitySubtract = true;
                if (!isCurrent && !isQueued(key)) {
                    activitySubtract = false;
                }

                if (activitySubtract) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        flushIfChanged();
                        stopForeground(true); // remove ongoing notification
                    }
                }
            }

            if ("com.lannotra.drum.beat.loopsmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.lannotra.drum.beat.loopsmp3.extra.FROM_URI");
                if (key == null || key.length() <= 0 ||
                      (!isCurrent && !cacheMap.isReady(key))) {
                    return;
                }
                // The downloader's own message is forwarded when present. Otherwise a generic
                // error with an empty FILE extra is broadcast.
                cacheMap.setState(key, CacheItem.CacheItemState.ERROR);
                final String message = intent.getStringExtra("com.lannotra.drum.beat.loopsmp3.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    broadcastErrorMessage(key, message);
                } else {
                    broadcastError();
                }

                boolean activitySubtract = true;
                if (!isCurrent && !isQueued(key)) {
                    activitySubtract = false;
                }

                if (activitySubtract) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        flushIfChanged();
                        stopForeground(true); // remove ongoing notification
                    }
                }
            }
        }
    }

    /**
     * Listener for saver broadcasts via AudioCacheSaver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Handles AudioCacheSaver results. Only the file in savingFile is accepted, so results of
         * older or unrelated saves are dropped. Each accepted result clears savingFile and then
         * starts any load that was waiting on the save.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.lannotra.drum.beat.loopsmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra(
                        "com.lannotra.drum.beat.loopsmp3.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFile)) {
                    return;
                }
                // Recording the save time makes hasUnsavedChange false until the next status
                // change. Cancelled or failed saves leave it unchanged, so flushIfChanged will
                // save again later.
                lastSaveTime = System.currentTimeMillis();

                // Proxy this broadcast
                final Intent proxyIntent = new Intent();
                proxyIntent.setAction("com.lannotra.drum.beat.loopsmp3.AudioCache.broadcast.SAVED");
                proxyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                proxyIntent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(proxyIntent);

                // Clearing the name lets startSaving accept a new save of the same file.
                savingFile = "";
                if (pendingFile != null && pendingFile.length() > 0) {
                    // Load
                    loadFile(pendingFile);
                    pendingFile = "";
                }

            } else if ("com.lannotra.drum.beat.loopsmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.lannotra.drum.beat.loopsmp3.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFile)) {
                    return;
                }

                // Proxy this broadcast
                final Intent proxyIntent = new Intent();
                proxyIntent.setAction("com.lannotra.drum.beat.loopsmp3.AudioCache.broadcast.CANCELLED");
                proxyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                proxyIntent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(proxyIntent);

                savingFile = "";
                if (pendingFile != null && pendingFile.length() > 0) {
                    // Load
                    loadFile(pendingFile);
                    pendingFile = "";
                }

            } else if ("com.lannotra.drum.beat.loopsmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.lannotra.drum.beat.loopsmp3.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFile)) {
                    return;
                }

                // Proxy this broadcast
                broadcastError();

                savingFile = "";
                if (pendingFile != null && pendingFile.length() > 0) {
                    // Load
                    loadFile(pendingFile);
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Listener for loader broadcasts via AudioCacheLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Handles AudioCacheLoader results. MERGE_AND_DELETE marks loads started by mergeCache,
         * which fold another cache file into the current map. Loads without the flag are ordinary
         * loads tracked by loadingFile.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.lannotra.drum.beat.loopsmp3.extra.MERGE_AND_DELETE", false);
            boolean shouldDelete = false;

            if ("com.lannotra.drum.beat.loopsmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.lannotra.drum.beat.loopsmp3.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }
                // A merge takes the map the loader registered under fileName, adds the current
                // entries to it, and makes it the current map under currentFile. It then deletes
                // the merged file and forgets it. If no map was registered, nothing changes and no
                // broadcast is sent.
                if (mergeAndDelete) {
                    shouldDelete = false;
                    if (fileName == null ||
                          fileName.length() <= 0 ||
                          fileName.equals(currentFile)) {
                        // Nothing to merge
                    } else {
                        final AudioCacheMap map = getRegisteredMap(fileName);
                        if (map != null) {
                            // Ensure cache listeners are restored
                            map.removalListener = mapListener;
                            map.statusListener = statusListener;
                            // Merge the current entries into the loaded map and register it under the current file
                            if (map != cacheMap && cacheMap != null) {
                                map.mergeFrom(cacheMap);
                            }
                            cacheMap = map;
                            // Re-registers the merged map under the current name, so later saves
                            // and switches find it. registerMap ignores an empty currentFile.
                            registerMap(currentFile, cacheMap);
                            // Delete the merged file
                            final File file = getFileStreamPath(fileName);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override public void onResult(boolean wasSuccessful) {
                                    }
                                }).execute(path);
                            }
                            // Marks the file as not found so mergeCache will not try to merge it
                            // again.
                            markNotFound(AudioCacheService.this, fileName);
                            // Drop the merged map from the registry
                            if (fileName != null && fileName.length() > 0) {
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(fileName);
                                }
                            }
                            shouldDelete = true;
                        }
                    }
                    if (shouldDelete) {
                        // Marking a change makes the next flushIfChanged save the merged map to
                        // the current file.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else if (fileName.equals(currentFile)) {
                    // preserveCurrent merges any entries gathered before the load finished into
                    // the loaded map. loadingFile is cleared only after switchCache returns. If no
                    // map was registered, the loadFile call inside switchCache therefore sees the
                    // same name and does not start a second load.
                    switchCache(fileName, true);
                    if (fileName.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFile = "";
                } else if (fileName.equals(loadingFile)) {
                    // Another file's map is kept in the registry by the loader; the load is over
                    loadingFile = "";
                }

            } else if ("com.lannotra.drum.beat.loopsmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.lannotra.drum.beat.loopsmp3.extra.FILENAME");
                // Only the load in flight is reported. Its name is then cleared so the same file
                // can be loaded again.
                if (fileName == null || !fileName.equals(loadingFile)) {
                    return;
                }

                // Proxy this broadcast
                broadcastCancelled(fileName);
                loadingFile = "";

            } else if("com.lannotra.drum.beat.loopsmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.lannotra.drum.beat.loopsmp3.extra.FILENAME");
                // For a merge, a missing file is remembered so mergeCache skips it from then on.
                // Nothing is broadcast, and loadingFile is not touched.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName == null || !fileName.equals(loadingFile)) {
                        return;
                    }

                    // Proxy this broadcast as a general error
                    broadcastError();
                    loadingFile = "";
                }

            } else if ("com.lannotra.drum.beat.loopsmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.lannotra.drum.beat.loopsmp3.extra.FILENAME");
                // Errors of merge loads are ignored
                if (!mergeAndDelete &&
                        (fileName != null) && fileName.equals(loadingFile)) {
                    // Proxy this broadcast
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * The four receivers are created and registered once in onCreate. onDestroy unregisters them
     * and sets them to null. The null checks in onCreate rely on this.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Keys with a download this service is tracking. It is null rather than empty when there are
     * none.
     */
    private Set<String> queuedUrls;
    private AudioCacheListener.StatusCallback listener;
    /**
     * Static, so maps outlive a single service instance. It is created lazily by registerMap and
     * is a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * An empty string means no cache file is selected yet. changeFile treats that case as the
     * first selection, and saves and flushes to an empty name do nothing.
     */
    private String currentFile = "";
    /**
     * Name of the save in flight, or empty when none is running. startSaving refuses a second save
     * of the same name, and the saver receiver accepts only results for this name.
     */
    private String savingFile;
    /**
     * Name of the ordinary load in flight, or empty when none is running. It guards loadFile
     * against duplicate loads and filters loader results.
     */
    private String loadingFile;
    /**
     * A load waiting for a save to finish. Empty means none.
     */
    private String pendingFile = "";
    /**
     * Number of downloads holding the foreground notification. enqueueDownload increments it, the
     * receivers decrement it, and it never stays below zero.
     */
    private int activeDownloads;
    /**
     * lastChangeTime and lastSaveTime are System.currentTimeMillis values compared by
     * hasUnsavedChange.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused for every download notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Attached to each map this service uses. Every status change stamps lastChangeTime, so the
     * map counts as unsaved. It also broadcasts STATUS_CHANGE with the state name and the key,
     * sent under the FILE extra.
     */
    private AudioCacheListener.StatusCallback statusListener = new AudioCacheListener.StatusCallback() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheItemState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.lannotra.drum.beat.loopsmp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.STATUS", state.name());
            intent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Sets up the broadcast manager, notification channel, current map and receivers before any
     * command or bound call can use them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set here so that Connectivity already has a context when enqueueDownload calls
        // Connectivity.isNetworkAvailable.
        Connectivity.context = getApplicationContext();
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id matches the one passed to the notification builder. Low importance,
            // lights and vibration off, and a hidden lock-screen entry keep download progress
            // unobtrusive. Notification channels exist from Android O onward, so older versions
            // skip this.
            String id = "audio_cache";
            NotificationChannel notificationChannel = new NotificationChannel(id,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Ensure a usable map with the status listener attached
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;
        // Set up listeners if not available
        if (null == downloaderReceiver) {
            final IntentFilter filter = new IntentFilter("com.lannotra.drum.beat.loopsmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lannotra.drum.beat.loopsmp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lannotra.drum.beat.loopsmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lannotra.drum.beat.loopsmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lannotra.drum.beat.loopsmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (null == saverReceiver) {
            final IntentFilter filter = new IntentFilter("com.lannotra.drum.beat.loopsmp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lannotra.drum.beat.loopsmp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lannotra.drum.beat.loopsmp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // savingFile and loadingFile start as empty strings, so equals checks against them
                // do not see null.
                savingFile = "";
            }
        }
        if (null == loaderReceiver) {
            final IntentFilter filter = new IntentFilter("com.lannotra.drum.beat.loopsmp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lannotra.drum.beat.loopsmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lannotra.drum.beat.loopsmp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lannotra.drum.beat.loopsmp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (null == updaterReceiver) {
            final IntentFilter filter = new IntentFilter("com.lannotra.drum.beat.loopsmp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lannotra.drum.beat.loopsmp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lannotra.drum.beat.loopsmp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM only bring the service up. The other
     * actions save, load, download or delete. START_NOT_STICKY means the system will not restart
     * the service just to replay a command after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String effectiveFileName;
        if (action.equals("com.lannotra.drum.beat.loopsmp3.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.lannotra.drum.beat.loopsmp3.AudioCache.action.SAVE_CACHE")) {
            final String fileName = intent.getStringExtra("com.lannotra.drum.beat.loopsmp3.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file. For example, with
            // currentFile "kit.cache" a plain SAVE_CACHE saves "kit.cache". If both are empty,
            // startSaving does nothing.
            effectiveFileName = fileName;
            if ((fileName == null || fileName.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                // Fall back to the current cache file
                effectiveFileName = currentFile;
            }
            // ONLY_IF_CHANGED skips the save when no status change has happened since the last
            // successful save.
            if (intent.getBooleanExtra("com.lannotra.drum.beat.loopsmp3.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChange()) {
                    saveCache(effectiveFileName);
                }
            } else {
                saveCache(effectiveFileName);
            }
        } else if (action.equals("com.lannotra.drum.beat.loopsmp3.AudioCache.action.LOAD_CACHE")) {
            final String fileName = intent.getStringExtra("com.lannotra.drum.beat.loopsmp3.extra.FILENAME");
            effectiveFileName = fileName;
            if ((fileName == null || fileName.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                // Fall back to the current cache file
                effectiveFileName = currentFile;
            }
            loadFile(effectiveFileName);
        } else if (action.equals("com.lannotra.drum.beat.loopsmp3.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.lannotra.drum.beat.loopsmp3.AudioCache.action.DOWNLOAD")) {
            enqueueDownload(
                    intent.getStringExtra("com.lannotra.drum.beat.loopsmp3.extra.FROM_URI"),
                    intent.getBooleanExtra("com.lannotra.drum.beat.loopsmp3.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.lannotra.drum.beat.loopsmp3.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.lannotra.drum.beat.loopsmp3.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.lannotra.drum.beat.loopsmp3.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.lannotra.drum.beat.loopsmp3.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    /**
     * Called when the last download ends and from onDestroy. It writes the current map only if it
     * has changed since the last save, and only under a non-empty currentFile.
     */
    private void flushIfChanged() {
        if (hasUnsavedChange()) {
            startSaving(currentFile, cacheMap);
        }
    }

    private void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Registers the map under the file name before starting the saver, because the saver intent
     * carries only the name. A save already running for the same name makes this call do nothing,
     * and savingFile is cleared only by the saver receiver.
     */
    private void startSaving(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 &&
            map != null &&
           !fileName.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(fileName, map);
            intent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.FILENAME", fileName);

            savingFile = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts an ordinary load unless the same file is already loading. The result returns through
     * AudioCacheLoaderReceiver, which clears loadingFile.
     */
    final void loadFile(String cacheFileName) {
        if (cacheFileName != null &&
            cacheFileName.length() > 0 &&
           !cacheFileName.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.FILENAME", cacheFileName);

            loadingFile = cacheFileName;
            startService(intent);

            if (cacheFileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * A null map removes the file's entry. An empty or null name is ignored, so nothing is ever
     * stored under an empty key.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            // Keep maps by cache file name
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                // A null map unregisters the file
                if (map != null) {
                    cacheRegistry.put(fileName, map);
                } else {
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when the file has no map.
     */
    public static AudioCacheMap getRegisteredMap(String fileName) {
        if (fileName == null ||
            fileName.length() <= 0 ||
            cacheRegistry == null) {
            return null;
        }
        return cacheRegistry.get(fileName);
    }

    /**
     * Starts a merge load of another cache file into the current map, unless the file is the
     * current one or was recorded as missing under the "notfound_" key written by markNotFound.
     * The merge itself happens in AudioCacheLoaderReceiver.
     */
    public final void mergeCache(String fileName) {
        if (fileName.length() > 0) {
            // Skip files already known to be missing
            boolean notFound = false;
            SharedPreferences sharedPreferences = getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
            }
            if (!notFound && !fileName.equals(currentFile)) {
                // Load via service but flag merge and delete
                Intent intent = new Intent(AudioCacheService.this,
                        AudioCacheLoader.class);
                intent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.FILENAME", fileName);
                intent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.MERGE_AND_DELETE", true);
                AudioCacheService.this.startService(intent);
            }
        }
    }

    /**
     * Makes fileName the current file. With no registered map, a fresh map is registered and a
     * load is started to fill it. Otherwise the registered map is reused, its listeners are
     * reattached, and the current entries are merged into it when preserveCurrent is true.
     */
    private void switchCache(String fileName, boolean preserveCurrent) {
        AudioCacheMap map = getRegisteredMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            registerMap(fileName, cacheMap);
            // Load contents of indexed cache
            loadFile(fileName);
        } else {
            // Switch to the registered map and attach the listeners to it
            map.removalListener = mapListener;
            map.statusListener = statusListener;

            if (preserveCurrent) {
                if (cacheMap != null && map != cacheMap) {
                    map.mergeFrom(cacheMap);
                }
            }
            cacheMap = map;
        }

        currentFile = fileName;
    }

    /**
     * Selects another cache file. Selecting the same file does nothing. On a first selection the
     * collected entries move into the new map. Otherwise the old map is saved under its own name
     * before switching, without merging.
     */
    public final void changeFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFile)) {
                    // The file selection has not changed
                    return;
                }

                if (currentFile == null || currentFile.length() <= 0) {
                    // No current file yet: keep the current entries in the new map
                    switchCache(fileName, true);
                    return;
                }

                // Save the current map before switching
                registerMap(currentFile, cacheMap);
                saveCache(currentFile);
            }

            switchCache(fileName, false);
        }
    }

    /**
     * Equal times count as saved; for example, a change at 1000 and a
     * save at 1000 give false.
     */
    private boolean hasUnsavedChange() {
        return lastChangeTime > lastSaveTime;
    }

    private void markQueued(String key) {
        if (queuedUrls == null) {
            queuedUrls = new ArraySet<>();
        }
        queuedUrls.add(key);
    }

    /**
     * False for a null key or an empty queue.
     */
    final boolean isQueued(String key) {
        if (queuedUrls == null ||
            key == null) {
            return false;
        }
        return queuedUrls.contains(key);
    }

    /**
     * A plain download: no overwrite, no autoplay, no autoplay intent.
     */
    public final boolean download(String key) {
        return enqueueDownload(key, false, false, null);
    }

    /**
     * Shared by the foreground start and by progress updates. It is ongoing, alerts only once, and
     * shows no timestamp or ticker.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("") // specifically do not use ticker
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the key is already queued, already cached on disk, or handed to
     * FileDownloader. Returns false for a missing map or key, or when no network is available.
     * Only the hand-off case takes a slot and starts the foreground notification.
     */
    public final boolean enqueueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isQueued(key)) {
            // Already queued
            return true;
        }

        if (cacheMap == null ||
            key == null ||
            key.length() <= 0) {
            return false;
        }

        // Unless overwrite is set, a key whose mapped file still exists is reported as READY with
        // ALREADY_IN_CACHE instead of being fetched again.
        if (!overwrite && cacheMap != null && cacheMap.contains(key)) {
            String path = cacheMap.getPath(key);
            if (new File(path).exists()) {
                cacheMap.setState(key, CacheItem.CacheItemState.READY);
                // Already exists, notify listeners
                Intent intent = new Intent();
                intent.setAction("com.lannotra.drum.beat.loopsmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.FROM_URI", key);
                intent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        // With no network, the method returns before the state is touched, so the item keeps its
        // previous state.
        if (!Connectivity.isNetworkAvailable()) {
            return false;
        }

        cacheMap.setState(key, CacheItem.CacheItemState.QUEUED);

        // Ensure the cache directory exists
        new File(cacheMap.getDirectory()).mkdirs();
        String absolutePath = cacheMap.buildPath(key);
        cacheMap.setPath(key, absolutePath);

        // Use a download service for background requests
        Intent intent = new Intent(this,
                FileDownloader.class);
        intent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.FROM_URI", key);
        intent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.TO_PATH",
                cacheMap.getPath(key));
        intent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.ACCEPT_HEADER",
                "audio/*");
        intent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.AUDIO_CACHE_FILENAME",
                currentFile); // pass the current cache file to the downloader
        intent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.TIMESTAMP",
                System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.AUTOPLAY_INTENT",
                    autoplayIntent);
        }
        intent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.OVERWRITE",
                false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        // The downloader is told to reject responses of type text/html.
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.lannotra.drum.beat.loopsmp3.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);
        // Only a download handed to FileDownloader is counted and holds the foreground
        final Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The counter goes up before the downloader starts, and markQueued follows. Both are in
        // place by the time any result broadcast is handled on the main thread.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
        startService(intent);
        markQueued(key);

        return true;
    }

    /**
     * Sends a cancel only for items that are QUEUED or DOWNLOADING. The state is not changed here;
     * that happens when the downloader reports CANCELLED.
     */
    public final void cancelDownload(String key) {
        if (cacheMap == null ||
            key == null ||
            key.length() <= 0) {
            return;
        }
        final CacheItem.CacheItemState currentState = cacheMap.getState(key);
        if (currentState == CacheItem.CacheItemState.QUEUED ||
            currentState == CacheItem.CacheItemState.DOWNLOADING) {
            final Intent intent = new Intent(
                    "com.lannotra.drum.beat.loopsmp3.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.FROM_URI", key);
            intent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.TIMESTAMP",
                    System.currentTimeMillis());
            intent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.AUDIO_CACHE_FILENAME",
                    currentFile);
            startService(intent);
        }
    }

    /**
     * Returns true whenever the key is in the map, before the deletion finishes. The actual
     * outcome arrives later as a DELETED or error broadcast. A file that is already missing is
     * only reset to READY, with no broadcast.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cacheMap == null ||
            key == null ||
            key.length() <= 0 ||
           !cacheMap.contains(key)) {
            return false;
        }

        final String path = cacheMap.getPath(key);
        if (path != null &&
            path.length() > 0)
        {
            if (new File(path).exists())
            {
                FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                    @Override
                    public void onResult(boolean wasSuccessful) {
                        if (wasSuccessful) {
                            cacheMap.setFlag(key, false);
                            cacheMap.setState(key, CacheItem.CacheItemState.READY);
                            broadcastDeleted(key, path);
                            return;
                        }
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                                path));
                    }
                });
                fileDeleteTask.execute(path);
            } else {
                cacheMap.setFlag(key, false);
                cacheMap.setState(key, CacheItem.CacheItemState.READY);
            }
        }

        return true;
    }

    /**
     * After onDestroy the map is null, so lookups return CacheItem.empty(), false or an empty path
     * instead of throwing.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null)
        {
            return cacheMap.getCacheItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isReady(String key) {
        if (cacheMap != null)
        {
            return cacheMap.isReady(key);
        }
        return false;
    }

    public final boolean isInCache(String key) {
        if (cacheMap != null)
        {
            return cacheMap.contains(key);
        }
        return false;
    }

    public final void setFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setState(String key, CacheItem.CacheItemState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    public final String getPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * Receivers are unregistered first, so no result callbacks reach a dying service. A final
     * flush may then start the saver, which still needs cacheMap. Last, the map's listeners are
     * cleared, because the static registry can keep the map alive after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        flushIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.removalListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind returns a fresh ServiceBinder around this service. Returning true from onUnbind
     * makes Android call onRebind for later binds.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Every outward broadcast in this class is local, carries the default category, and uses
     * FROM_URI/TO_PATH for item events or FILENAME for cache-file events.
     */
    final void broadcastDownloaded(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.lannotra.drum.beat.loopsmp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.FROM_URI", key);
        intent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The parameter holds a cache file name, which is sent as FILENAME.
     */
    final void broadcastLoaded(String key) {
        final Intent intent = new Intent();
        intent.setAction("com.lannotra.drum.beat.loopsmp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String key) {
        final Intent intent = new Intent();
        intent.setAction("com.lannotra.drum.beat.loopsmp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.lannotra.drum.beat.loopsmp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.FROM_URI", key);
        intent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastErrorMessage, this carries an empty FILE extra and no ERROR_MESSAGE, so
     * receivers cannot tell which item failed.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.lannotra.drum.beat.loopsmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.lannotra.drum.beat.loopsmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.lannotra.drum.beat.loopsmp3.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes the "notfound_" flag that mergeCache reads, in the same "AudioCacheService"
     * preferences. apply() stores it asynchronously. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + key, true);
                    edit.apply();
                }
            }
        }
    }
}
