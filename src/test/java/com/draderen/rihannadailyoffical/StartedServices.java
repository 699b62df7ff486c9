/*
 * Imitates Android's delivery of started services for Robolectric tests. The running map is the
 * shared state: bind enters a controller for a class, run drains the shadow application's queue of
 * started intents into the matching controller, and runUntil repeats run until a condition holds.
 * A test must call bind before starting intents that should reach the bound instance.
 */
package com.draderen.rihannadailyoffical;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the services that the app starts, as Android would: each started intent goes to the running
 * instance of its class (created on first use, destroyed once it has stopped itself). Work queued on
 * background loopers, such as IntentService workers, is waited for, and the main looper is idled so
 * that local broadcasts arrive. One instance a test.
 */
final class StartedServices {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers keyed by class name; an entry lives from creation until its service stops
     * itself.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /** Classes handed to bind: Robolectric records each bindService intent as a started one too. */
    private final Set<String> bound = new HashSet<>();
    /**
     * Increased before each delivery, so every onStartCommand gets a new id, starting at 1.
     */
    private int startId;

    /**
     * Creates the service and lets bindService hand out its binder, so that the bound instance is
     * also the one that receives the started intents.
     */
    <T extends Service> T bind(Class<T> cls) {
        ServiceController<T> controller = Robolectric.buildService(cls).create();
        running.put(cls.getName(), controller);
        bound.add(cls.getName());
        // Registering the binder with the shadow application means a bindService call from app
        // code receives this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), controller.get().onBind(new Intent(app, cls)));
        return controller.get();
    }

    /** Delivers every started intent, until none is left. */
    void run() throws ClassNotFoundException {
        // Idling first lets pending work queue further start requests before the loop reads them.
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // A bindService intent (no action, no extras) reaches onBind only, never onStartCommand.
            if (bound.contains(name) && intent.getAction() == null && intent.getExtras() == null) {
                continue;
            }
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                // A class that is not running yet is built with its first intent and created, as
                // Android creates a service on its first start.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                running.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            idle();
            // A service that stopped itself is destroyed and removed, so the next intent for that
            // class creates a new instance.
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                running.remove(name).destroy();
                idle();
            }
        }
    }

    /** Runs started services until the condition holds, for ten seconds at most. */
    void runUntil(BooleanSupplier done) throws Exception {
        // The deadline is fixed before the first run, so time spent inside run counts toward the
        // ten seconds.
        long end = System.currentTimeMillis() + 10000;
        run();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            // The 10 ms sleep gives background threads time to make progress between runs.
            Thread.sleep(10);
            run();
        }
    }

    private static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only loopers whose threads are still alive are idled. The main looper goes last, so
            // broadcasts posted by the workers are delivered.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
