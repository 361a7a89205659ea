package com.renriria.rilexingmusicofflinee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for services under Robolectric: creates the real services, hands their
 * binders to bindService, delivers started intents to them and idles the loopers.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name: one instance per service class for this host.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Incremented per delivery, so the first start id is 1.
     */
    private int startId;

    ServiceHost() {
        // LocalBroadcastManager is a static singleton that outlives each test's application.
        try {
            // Clearing mInstance makes the next getInstance build a manager for this test's
            // application. If the field is not found, the test fails with AssertionError.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        if (controller == null) {
            // Only create() is run; starts come through deliver().
            controller = Robolectric.buildService(cls, new Intent(app, cls)).create();
            services.put(cls.getName(), controller);
        }
        return (T) controller.get();
    }

    /**
     * Creates the service and lets the app's bindService reach its binder: a bind with the given action,
     * and every other bind not matched so (Robolectric hands that one to the service bound last).
     */
    <T extends Service> T bind(Class<T> cls, String action) {
        T service = get(cls);
        Intent intent = new Intent(action, null, app, cls);
        IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        return service;
    }

    /** Binds the players' services: the audio cache, and the audio service for every other bind. */
    AudioService bindPlayerServices() {
        bind(AudioCacheService.class, "com.renriria.rilexingmusicofflinee.AudioCache.action.START");
        return bind(AudioService.class, "com.renriria.rilexingmusicofflinee.audio.action.START");
    }

    /** Delivers every started intent and idles the loopers until nothing is left. */
    void run() {
        // A cap of 50 rounds keeps a service that keeps starting itself from looping forever;
        // intents left queued after that stay undelivered.
        for (int round = 0; round < 50; round++) {
            idleLoopers();
            // getNextStartedService removes the intent from the queue.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
    }

    void deliver(Intent intent) {
        try {
            Service service = get(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        idleLoopers();
    }

    /** Runs the app and its services until the condition holds; fails after timeoutMillis. */
    void runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            run();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so one met on the last round still
            // passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // Gives real threads, such as the HTTP server's, time to post their results.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idleLoopers() {
        // Background loopers go first, so what they post to the main looper is handled in the same
        // call.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
