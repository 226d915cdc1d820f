/*
 * Serves fixed byte bodies from a local HttpServer, records the local broadcasts whose actions a
 * test names, and runs services the app starts on the test thread. The constructor starts the
 * server and registers the receiver. Tests then build URLs with url, wait with await or read
 * action names with actions. close must be called afterwards so that the server stops and the next
 * test gets a fresh LocalBroadcastManager. The requests counter and the gate latch are shared
 * between the server thread and the test thread.
 */
package com.mivorio.dev893577.app1071762;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test support: an HTTP server on 127.0.0.1 serving two audio files and a page (/slow/... waits
 * for gate halfway), a recorder of local broadcasts, and running a started service as Android would.
 */
final class CacheTestKit {
    static final String P = "com.mivorio.dev893577.app1071762.";
    /**
     * SMALL is 3000 bytes; LARGE is 2 * 1024 * 1024 + 1000 = 2,098,152 bytes.
     */
    static final byte[] SMALL = bytes(3000);
    static final byte[] LARGE = bytes(2 * 1024 * 1024 + 1000);
    final HttpServer server;
    /**
     * Incremented on the server thread for every request, known path or not, so tests can count
     * fetches.
     */
    final AtomicInteger requests = new AtomicInteger();
    /**
     * With a count of one, a single countDown lets every waiting /slow response finish.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Filled by the receiver in arrival order and never cleared, so it holds every matching
     * broadcast of the test.
     */
    final List<Intent> got = new ArrayList<>();

    CacheTestKit(String... actions) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // The body is chosen by suffix alone, but only the four exact paths in known are
            // answered with 200.
            byte[] body = path.endsWith("a.mp3") ? SMALL : path.endsWith("b.ogg") ? LARGE
                    : "<html>no audio</html>".getBytes(StandardCharsets.UTF_8);
            String type = path.endsWith("a.mp3") ? "audio/mpeg" : path.endsWith("b.ogg") ? "audio/ogg" : "text/html; charset=utf-8";
            boolean known = path.equals("/a.mp3") || path.equals("/b.ogg") || path.equals("/page.html") || path.equals("/slow/a.mp3");
            exchange.getResponseHeaders().set("Content-Type", type);
            // A length of -1 sends a 404 with no body; known paths send their exact length up
            // front.
            exchange.sendResponseHeaders(known ? 200 : 404, known ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!known) return;
                // Half the body is flushed before any wait, so a client has partial data while a
                // /slow request is held. For SMALL that is 1500 of 3000 bytes.
                out.write(body, 0, body.length / 2);
                out.flush();
                // The await result is ignored: after 10 s the rest is sent even if the gate was
                // never opened.
                if (path.startsWith("/slow")) gate.await(10, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interrupt during the wait is
                // wrapped.
                throw new IOException(e);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    /** Stops the server and drops the process-wide LocalBroadcastManager with the receivers of this test's services. */
    void close() {
        server.stop(0);
        // Clearing the static instance makes the next getInstance build a new manager without the
        // receivers registered here.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Repeatable content: byte 0 is 7 and byte 1 is 38. Because 31 is odd, any 256 consecutive
        // bytes take every value once.
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 31 + 7);
        return data;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the main looper until a broadcast with this action has come (background work may post it). */
    Intent await(String action) throws Exception {
        ServiceHost.until(() -> got.stream().anyMatch(intent -> action.equals(intent.getAction())),
                ShadowLooper::idleMainLooper);
        // Returns the earliest recorded broadcast with this action, which may predate the call.
        return got.stream().filter(intent -> action.equals(intent.getAction())).findFirst().get();
    }

    List<String> actions() {
        // Idling first delivers broadcasts still posted to the main looper. Each action must start
        // with P, since that prefix is cut off.
        ShadowLooper.idleMainLooper();
        List<String> names = new ArrayList<>();
        for (Intent intent : got) names.add(intent.getAction().substring(P.length()));
        return names;
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Starts the IntentService the intent names, with this intent, and runs its work. */
    @SuppressWarnings("unchecked")
    static Intent run(Intent intent) throws ClassNotFoundException {
        // The class is loaded from the intent's component name, so only intents with an explicit
        // component work here.
        Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        // handleIntent runs the service's work on the calling thread, so its effects are visible
        // when this returns.
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        return intent;
    }

    /** Runs the next service the app started. */
    static Intent runStarted() throws ClassNotFoundException {
        return run(nextStarted());
    }
}
