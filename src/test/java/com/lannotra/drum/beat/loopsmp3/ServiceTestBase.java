/*
 * Drives AudioCacheService under Robolectric. Before each test it records AudioCache broadcasts
 * and starts the service with a START intent; after each test it unregisters the recorder,
 * destroys the service and stops any HTTP server. Tests push more intents through send, then read
 * the recorded broadcasts, draining the main looper first so that posted deliveries arrive.
 * Services started along the way are taken from the shadow application and run until each stops
 * itself, while waitFor polls real background threads. A lazily created local HTTP server serves
 * bodies by name and counts the requests for each name.
 */
package com.lannotra.drum.beat.loopsmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part: starts AudioCacheService with START, runs the services that it starts,
 * records its AudioCache broadcasts and serves files from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
    static final String EXTRA = "com.lannotra.drum.beat.loopsmp3.extra.";
    static final String ACTION = "com.lannotra.drum.beat.loopsmp3.AudioCache.action.";
    /**
     * Suffixes such as DOWNLOADED or START are appended to these prefixes to form the full action
     * strings.
     */
    static final String BROADCAST = "com.lannotra.drum.beat.loopsmp3.AudioCache.broadcast.";

    final Application app = RuntimeEnvironment.getApplication();
    final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(app);
    /**
     * Filled by the recorder on the main looper, so readers call idle() first to flush deliveries
     * that are still posted.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Concurrent because server pool threads update it while the test thread reads it.
     */
    final Map<String, Integer> requests = new ConcurrentHashMap<>();
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    private HttpServer server;
    /**
     * Incremented for each send so that every start command gets a fresh id, as Android gives; 1
     * is used by the initial START.
     */
    private int startId = 1;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void startService() {
        final IntentFilter filter = new IntentFilter();
        for (String what : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(BROADCAST + what);
        }
        // A broadcast that carries CATEGORY_DEFAULT matches only a filter that lists that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(recorder, filter);
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START"))
                .create().startCommand(0, startId);
        service = controller.get();
    }

    @After
    public void stopService() {
        broadcastManager.unregisterReceiver(recorder);
        controller.destroy();
        // Null unless the test called url or serve.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Hands AudioCacheService another start intent, as Android does to a running service. */
    void send(Intent intent) {
        // withIntent replaces the intent the controller hands to onStartCommand.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** The last AudioCache broadcast WHAT that was delivered, or null. */
    Intent broadcast(String what) {
        idle();
        Intent found = null;
        // The whole list is scanned and a later match overwrites an earlier one, so the most
        // recent broadcast wins.
        for (Intent intent : broadcasts) {
            if ((BROADCAST + what).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    int count(String what) {
        idle();
        int count = 0;
        for (Intent intent : broadcasts) {
            count += (BROADCAST + what).equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    Intent nextStarted() {
        return shadowOf(app).getNextStartedService();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> ServiceController<T> start(Intent intent) throws Exception {
        // The intent must name an explicit component, because the class is loaded from that
        // component's name.
        final Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    /** Runs the service that the intent starts until it stops itself. */
    void run(Intent intent) throws Exception {
        final Service started = start(intent).get();
        // Returns even if the service never stops itself, once waitFor gives up.
        waitFor(() -> shadowOf(started).isStoppedBySelf());
    }

    /** Runs every service started so far, in order. */
    void runStarted() throws Exception {
        // Each call takes the next queued intent, so services started by a service being run are
        // also picked up and run.
        for (Intent intent = nextStarted(); intent != null; intent = nextStarted()) {
            run(intent);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Background work runs on real threads: wait for it, delivering what it posts. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 1000 times, 10 ms apart, so about 10 s in all; a timeout is not reported,
        // and callers must check the outcome themselves.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Flushes anything posted after the last check.
        idle();
    }

    /** Serves the body under /name from 127.0.0.1 and returns its URL. */
    String serve(String name, String type, byte[] body) throws IOException {
        return serve(name, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The declared length equals the body size, so the response is sent with a fixed
            // length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    String serve(String name, HttpHandler handler) throws IOException {
        // Called first so the server exists before a context is added to it.
        url(name);
        server.createContext("/" + name, exchange -> {
            // Counts every hit on this name: the first hit stores 1 and later hits add 1.
            requests.merge(name, 1, Integer::sum);
            handler.handle(exchange);
        });
        return url(name);
    }

    /** A URL on the test's server; one that nothing serves answers 404. */
    String url(String name) throws IOException {
        if (server == null) {
            // Port 0 lets the system choose a free port, and a backlog of 0 means the system
            // default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached pool lets a slow handler run without blocking other requests.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Writes a cache file whose entries are downloaded: key, path, key, path, ... */
    void writeCacheFile(String name, String... keysAndPaths) throws Exception {
        final AudioCacheMap map = new AudioCacheMap(null);
        // Arguments are read in pairs, so an odd count fails at keysAndPaths[i + 1].
        for (int i = 0; i < keysAndPaths.length; i += 2) {
            map.setPath(keysAndPaths[i], keysAndPaths[i + 1]);
            map.setFlag(keysAndPaths[i], true);
            map.setState(keysAndPaths[i], CacheItem.CacheItemState.DOWNLOADED);
        }
        // getFileStreamPath places the file in the application's private files directory.
        map.writeTo(app.getFileStreamPath(name));
    }
}
