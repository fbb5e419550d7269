package com.pelvodor.atha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part under Robolectric: it creates the services the app starts or binds (one
 * instance per class, as on a device), hands their real binder to bindService, runs the started
 * services' commands and IntentService work, idles the main looper and tells ShadowMediaPlayer
 * what a decoder would report for any data source.
 */
public final class AppDriver {
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static Application owner;
    private static int startId;

    private AppDriver() {
    }

    /** The one instance of the service class, created on first use. */
    public static <T extends Service> T service(Class<T> cls) {
        return cls.cast(controller(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).get());
    }

    /**
     * Makes bindService deliver the service's own binder: for the given intents only, or for every
     * bind when none is given. Call it before the screen that binds is started.
     */
    public static <T extends Service> T bindTo(Class<T> cls, Intent... intents) {
        final Application app = RuntimeEnvironment.getApplication();
        final T service = service(cls);
        final IBinder binder = service.onBind(new Intent(app, cls));
        final ComponentName name = new ComponentName(app, cls);
        final ShadowApplication shadow = shadowOf(app);

        if (intents.length == 0) {
            shadow.setComponentNameAndServiceForBindService(name, binder);
        }
        for (Intent intent : intents) {
            shadow.setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
        }
        return service;
    }

    /**
     * Delivers every startService intent the app sent, in order, to its service (an IntentService's
     * work is run to the end), idling the main looper after each. Returns how many were delivered.
     */
    public static int startServices() {
        final ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        int count = 0;

        for (Intent intent = shadow.getNextStartedService(); intent != null; intent = shadow.getNextStartedService()) {
            final ServiceController<? extends Service> controller = controller(serviceClass(intent), intent);
            controller.withIntent(intent).startCommand(0, ++startId);

            if (controller.get() instanceof IntentService) {
                Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                shadowOf(worker).idle();
            }
            idle();
            count++;
        }
        return count;
    }

    /** Runs the main looper's tasks that are due now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run on, running the tasks that come due (media events included). */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Every data source opens as a track of this length, ready after the delay (-1: never). */
    public static void mediaInfo(int durationMillis, int preparationDelayMillis) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMillis, preparationDelayMillis));
    }

    private static ServiceController<? extends Service> controller(Class<? extends Service> cls, Intent intent) {
        // Each test runs in a new application; services of an earlier one are forgotten.
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            services.clear();
        }
        ServiceController<? extends Service> controller = services.get(cls);

        if (controller == null) {
            controller = Robolectric.buildService(cls, intent).create();
            services.put(cls, controller);
        }
        return controller;
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No service class for " + intent, e);
        }
    }
}
