package com.pridelio.hrbloans;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part in tests: runs the services that the app starts as Android would, and
 * records local broadcasts.
 */
final class Host {
    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears what a process keeps between tests: the app's static state and the broadcast manager. */
    static void reset() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Audioplayer_1583752392_5a4fdeea28_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1583752936_084f9dfcf7_PlaylistManager.setSharedPlaylist(null);
        Audioplayer_1583762642_38eef1057b_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Creates the intent's service and hands it the intent; an IntentService's work is waited for. */
    @SuppressWarnings("unchecked")
    static <S extends Service> S start(Intent intent) throws Exception {
        Class<S> type = (Class<S>) Class.forName(intent.getComponent().getClassName());
        S service = Robolectric.buildService(type, intent).create().get();
        deliver(service, intent, 1);
        return service;
    }

    static void deliver(Service service, Intent intent, int startId) {
        service.onStartCommand(intent, 0, startId);
        if (service instanceof IntentService) {
            idleUntil(() -> shadowOf(service).getStopSelfId() >= startId);
        }
        idle();
    }

    /** Runs every service that was started, and those that they start, in order. */
    static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            start(intent);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds; fails after ten seconds. */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** Records the local broadcasts with these actions. */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static boolean has(List<Intent> received, String action) {
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) {
                return true;
            }
        }
        return false;
    }
}
