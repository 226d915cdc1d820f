/*
 * Supplies, under Robolectric, what the audio screen needs from Android around it. The constructor
 * has to run before the activity calls bindService. It gives every MediaPlayer source a duration,
 * creates AudioService and AudioCacheService at once, registers their binders for the intents
 * bindService will get, and marks those intents as bind-only. run() then drains Robolectric's list
 * of started intents, skips the bind-only ones and hands the rest to one instance per service
 * class. until repeats such a step with a time limit.
 */
package com.mivorio.dev893577.app1071762;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves out, for the audio screen: the services it binds are
 * created and handed to bindService, started services are run, MediaPlayer knows every source,
 * and the live stream's stand-in serves on this machine.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by bindable and run, so that a started service is the same object whose binder was
     * handed out.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Counts across all services, so each onStartCommand gets a distinct start id, starting at 1.
     */
    private int startId;
    /**
     * FilterComparison compares by filterEquals (action, data, type, component, categories; not
     * extras), so a started intent matches a bind intent built the same way.
     */
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();

    ServiceHost() {
        // Every source reports 65000 ms of duration and no preparation delay, whatever URI or file
        // the app gives.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        bindable(AudioService.class, AudioService.action_START, AudioService.action_PLAY);
        // The cast makes the varargs array hold one null action instead of being null itself, so
        // the binder is registered for an intent with no action.
        bindable(AudioCacheService.class, (String) null);
        // action_PLAY is registered for binding but is not bind-only, so a started PLAY intent
        // still reaches onStartCommand.
        bindOnly.add(new Intent.FilterComparison(new Intent(AudioService.action_START, null, app, AudioService.class)));
        bindOnly.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
    }

    /** Starts the stream stand-in on its port unless something already serves there. */
    static ShoutcastServer startStream() throws IOException {
        try {
            return ShoutcastServer.start(ShoutcastServer.DEFAULT_PORT, new File(ShoutcastServer.DEFAULT_FILE));
        } catch (BindException e) {
            return null;
        }
    }

    <T extends Service> T get(Class<T> type) {
        // Gives null for a class that has been neither bound nor started yet.
        return type.cast(services.get(type));
    }

    /** The service's binder goes to bindService calls with these actions (null: none). */
    private void bindable(Class<? extends Service> type, String... actions) {
        // The service is created once here, and onBind is called once per action, each with its
        // own intent, before any bindService happens.
        Service service = Robolectric.buildService(type).create().get();
        services.put(type, service);
        ComponentName name = new ComponentName(app, type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
    }

    /**
     * Runs the main looper and the services started meanwhile until none is left. Each service
     * class has one instance, created on its first start; an IntentService works on its own thread.
     */
    void run() throws Exception {
        // A frame's time, so that views are laid out.
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        // getNextStartedService takes the oldest recorded intent, so starts made by onStartCommand
        // in this pass are picked up by the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (bindOnly.contains(new Intent.FilterComparison(intent))) {
                continue;  // Robolectric lists bindService intents among the started ones.
            }
            Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = services.get(type);
            if (service == null) {
                // A class first seen here is built with its start intent and created before its
                // first onStartCommand.
                service = Robolectric.buildService(type, intent).create().get();
                services.put(type, service);
            }
            service.onStartCommand(intent, 0, ++startId);
            // Idling after each start runs what the service posted to the main looper before the
            // next intent is taken.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Runs as run() does until the condition holds; fails after ten seconds. */
    void until(BooleanSupplier done) throws Exception {
        until(done, this::run);
    }

    /** A step of the wait: what runs the app's work meanwhile. */
    interface Step {
        void run() throws Exception;
    }

    /** Takes the step until the condition holds; fails after ten seconds. */
    static void until(BooleanSupplier done, Step step) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The step runs once before the first check, so a condition met at once costs no sleep.
        // The 20 ms pause lets other threads, such as an IntentService's, work. The deadline is
        // checked only between steps, so one slow step can run past ten seconds.
        for (step.run(); !done.getAsBoolean(); step.run()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
