/*
 * Gives the cache tests a shared fixture. setUp clears the static cache-map entries, registers a
 * receiver that collects every AudioCache broadcast into broadcasts, and creates the
 * AudioCacheService through Host. Tests queue intents with send, then call await or awaitHandled;
 * these make Host deliver started intents and idle the main looper until a condition holds,
 * failing after ten seconds. started is the same list object as Host.delivered, so a position in
 * it matches the start id Host passed with that intent. tearDown must run to unregister the
 * receiver and destroy every service Host created.
 */
package com.bradator.garrysandhunewsongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host for the cache tests: runs the cache services' intents and records the AudioCache
 * broadcasts and the started intents.
 */
abstract class CacheHarness {
    /**
     * Every action and extra name is built by appending to this prefix, e.g. P +
     * "AudioCache.action." + action in send.
     */
    static final String P = "com.bradator.garrysandhunewsongs.";
    static final String FILE = "audio_cache.dat";

    final Host host = new Host();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * An alias of host.delivered, not a copy, so it grows as Host.deliver hands intents on.
     */
    final List<Intent> started = host.delivered;
    /**
     * Appends in arrival order, so broadcast(name) finds the earliest broadcast of a kind.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    AudioCacheService service;

    @Before
    public void setUp() {
        // The map registry is static: start each test as a new process would.
        for (String name : new String[]{FILE, "Audio315414_cache.dat", "Audio315596_cache.dat", "Audio315653_cache.dat"}) {
            // Passing null for each cache file name this suite uses, so no map left by an earlier
            // test is seen.
            AudioCacheService.putCacheMap(name, null);
        }
        IntentFilter filter = new IntentFilter();
        // Without the DEFAULT category, a broadcast intent carrying that category would not match,
        // since every category of an intent must be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"LOADED", "SAVED", "ERROR", "CANCELLED", "DELETED", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        // Created before any intent arrives; Host.service caches it, so later deliveries reach
        // this same instance.
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test: leave no receiver behind.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        // Each service Host created gets onDestroy once; services created outside Host are not
        // touched.
        for (Service s : host.services.values()) {
            s.onDestroy();
        }
    }

    /** Runs the host (main looper, started intents to their services, recorded) until done holds, 10 s at most. */
    void await(Callable<Boolean> done) throws Exception {
        // Each round delivers, then checks the condition, then checks the deadline, sleeping 10 ms
        // between rounds. A condition that already holds returns on the first round, and one that
        // comes true on the last round still passes.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
            host.deliver();
            if (done.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** Waits until the IntentService cls has handled every intent handed to it, and its broadcasts. */
    void awaitHandled(Class<? extends Service> cls) throws Exception {
        // Delivers everything pending once, so started lists every intent queued before this call.
        await(() -> true);
        int last = 0;
        // last ends as the 1-based position of the last intent aimed at cls: for started [cache,
        // other, cache] it is 3, the start id Host passed with that intent.
        for (int i = 0; i < started.size(); i++) {
            last = started.get(i).getComponent().getClassName().equals(cls.getName()) ? i + 1 : last;
        }
        final int id = last;
        final Service handler = host.service(cls);
        // IntentService calls stopSelf with each intent's start id after handling it, so reaching
        // id means the last delivered intent is done.
        await(() -> shadowOf(handler).getStopSelfId() == id);
        // Runs the main looper once more so broadcasts posted by that final intent reach the
        // receiver.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the first recorded broadcast with that action, or null; later ones of the same kind
     * are ignored.
     */
    Intent broadcast(String name) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + name)) {
                return intent;
            }
        }
        return null;
    }

    Intent awaitBroadcast(final String name) throws Exception {
        await(() -> broadcast(name) != null);
        // await returns nothing, so the matching intent is looked up again.
        return broadcast(name);
    }

    /**
     * Only queues the start; nothing runs until await or awaitHandled calls Host.deliver.
     */
    void send(String action, String extra, String value) {
        host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value));
    }
}
