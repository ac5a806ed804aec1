/*
 * Keeps one instance per service class, keyed by class name, and sends each delivered intent to
 * the instance its component names. run drains the started intents and the main looper together
 * until neither has work left. The constructor must run before any screen binds, because it
 * registers the player's binder.
 */
package com.valvotia.astrofullalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the system's part for services under Robolectric, where started and bound services do not
 * run by themselves: it creates each service once, delivers each started intent to it (an
 * IntentService's work runs at once, on the calling thread) and connects the screens' bindings,
 * which all go to the player service.
 */
public class ServiceRunner {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Grows by one for each intent that goes through onStartCommand, so each of those starts gets
     * a distinct id.
     */
    private int startId;

    public ServiceRunner() {
        AudioService player = service(AudioService.class);
        // The binder is made once here, and every bindService to AudioService then gets it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.onBind(null));
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    /** Runs the main looper and delivers the started intents until both are idle. */
    public void run() {
        for (Intent intent = next(); intent != null; intent = next())
            deliver(intent);
    }

    private Intent next() {
        // The looper is idled before each take, so intents started by main-thread work are queued
        // before the next is read. The loop ends when none is left.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @SuppressWarnings("unchecked")
    public void deliver(Intent intent) {
        try {
            // The intent must name an explicit component. If its class cannot be loaded or called,
            // the test fails with an AssertionError.
            Service service = service((Class<Service>) Class.forName(intent.getComponent().getClassName()));
            if (service instanceof IntentService) {
                // onHandleIntent is looked up on IntentService but dispatches to the service's own
                // override. Calling it directly skips the worker thread, so the work is done
                // before deliver returns.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Runs the main-thread work that was posted, such as local broadcast receivers, so callers
        // can check the results at once.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
