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
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves out, for the audio screen: the services it binds are
 * created and handed to bindService, started services are run, MediaPlayer knows every source,
 * and the live stream's stand-in serves on this machine.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    ServiceHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        bindable(AudioService.class);
        bindable(AudioCacheService.class);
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
        return type.cast(services.get(type));
    }

    private void bindable(Class<? extends Service> type) {
        Service service = Robolectric.buildService(type).create().get();
        services.put(type, service);
        ComponentName name = new ComponentName(app, type);
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.onBind(new Intent().setComponent(name)));
    }

    /**
     * Runs the main looper and the services started meanwhile until none is left. Each service
     * class has one instance, created on its first start; an IntentService works on its own thread.
     */
    void run() throws Exception {
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type, intent).create().get();
                services.put(type, service);
            }
            service.onStartCommand(intent, 0, ++startId);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Runs as run() does until the condition holds; fails after ten seconds. */
    void until(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        for (run(); !done.getAsBoolean(); run()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
