/*
 * A test helper that plays the system's part for services and local broadcasts under Robolectric.
 * It keeps one instance per service class in a static map and makes binds return that instance's
 * binder. It delivers queued start intents to the matching instance, idling the main looper
 * between steps, and registers receivers that collect chosen broadcasts into a list. reset clears
 * the map and two library statics, so objects from one test do not reach the next.
 */
package com.GarvaZa;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Test helper: runs the services the program starts, as the system would, and records local broadcasts. */
final class Services {
    /**
     * Keyed by service class. Holds the one instance that get hands out until reset clears the
     * map.
     */
    private static final Map<Class<?>, Service> running = new HashMap<>();

    private Services() {
    }

    /** Statics outlive a test in Robolectric: each test starts as a new process would. */
    static void reset() {
        running.clear();
        // Nulling the singleton field makes the next getInstance build a new manager, so receivers
        // registered in earlier tests are dropped.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // AudioCacheService's static sCacheMaps is cleared the same way, so nothing stored in it
        // carries over between tests.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "sCacheMaps", null);
    }

    /** The one running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T get(Class<T> type) {
        Service service = running.get(type);
        if (service == null) {
            // create() runs onCreate once, as the system does when it starts a service. Later
            // calls reuse this instance.
            service = Robolectric.buildService(type).create().get();
            running.put(type, service);
        }
        return (T) service;
    }

    /** Binding to the service hands out its own binder, as the system does. */
    static <T extends Service> T bindable(Class<T> type) {
        T service = get(type);
        // Registers the binder from onBind under the service's component name, so a bindService
        // call for that component is answered with this service's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), type), service.onBind(new Intent()));
        return service;
    }

    /**
     * Hands each started intent to its service until none is left, and returns the actions. An
     * IntentService's worker step runs here, so the test sees its broadcasts in order.
     */
    @SuppressWarnings("unchecked")
    static List<String> runStarted() throws Exception {
        List<String> actions = new ArrayList<>();
        // Idling first lets pending main-thread work issue its start calls before the queue is
        // read.
        idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            actions.add(intent.getAction());
            // The service class comes from the intent's component name. An intent without a
            // component would throw here.
            Service service = get((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
            // IntentService work goes straight to onHandleIntent, called by reflection because the
            // method is protected. An action ending in .CANCEL goes to onStartCommand instead. A
            // null action becomes the string "null", so it is handled by onHandleIntent.
            if (service instanceof IntentService && !String.valueOf(intent.getAction()).endsWith(".CANCEL")) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // Every intent is delivered with flags 0 and start id 1.
                service.onStartCommand(intent, 0, 1);
            }
            // Idling after each delivery runs the work the service posted. Any new start calls
            // that work makes are picked up by the next pass of the loop.
            idle();
        }
        return actions;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work on real background threads. */
    static void await(BooleanSupplier condition) throws Exception {
        // Waits at most ten seconds, polling every 10 ms and idling the main looper between
        // checks, so callbacks posted from background threads get to run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Registers with the current LocalBroadcastManager. Only broadcasts sent after this call are
     * appended to the returned list, in the order they arrive.
     */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter must list every category an intent carries for the intent to match, so adding
        // CATEGORY_DEFAULT lets intents with that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
